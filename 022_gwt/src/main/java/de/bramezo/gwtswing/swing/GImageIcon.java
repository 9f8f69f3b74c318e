package de.bramezo.gwtswing.swing;

/**
 * An image by URL, shown at the given size.
 */
public class GImageIcon
{
	private String url;
	private int width;
	private int height;

	public GImageIcon(String url, int width, int height)
	{
		this.url = url;
		this.width = width;
		this.height = height;
	}

	String getUrl()
	{
		return url;
	}

	int getWidth()
	{
		return width;
	}

	int getHeight()
	{
		return height;
	}
}
