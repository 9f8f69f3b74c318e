package de.bramezo.gwtswing.swing.border;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;

/**
 * A line of its own width on each side (order as Swing's MatteBorder: top, left, bottom, right).
 */
public class SelectiveLineBorder implements Border
{
	private String color;
	private int top;
	private int left;
	private int bottom;
	private int right;

	/**
	 * A null colour draws a transparent line, i.e. empty space.
	 */
	public SelectiveLineBorder(String color, int top, int left, int bottom, int right)
	{
		this.color = color;
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	@Override
	public void install(Element element)
	{
		Style style = element.getStyle();
		style.setProperty("borderStyle", "solid");
		style.setProperty("borderColor", color == null ? "transparent" : color);
		style.setProperty("borderWidth", top + "px " + right + "px " + bottom + "px " + left + "px");
	}
}
