package de.bramezo.gwtswing.swing;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Widget;

import de.bramezo.gwtswing.swing.border.Border;

/**
 * A Swing-like component on top of a GWT widget, its peer.
 */
public class GComponent
{
	private Widget widget;
	private boolean opaque;
	private String background;

	public GComponent(Widget widget)
	{
		this.widget = widget;
	}

	public Widget getWidget()
	{
		return widget;
	}

	public Element getPeer()
	{
		return widget.getElement();
	}

	public void setVisible(boolean visible)
	{
		widget.setVisible(visible);
	}

	/**
	 * Only an opaque component paints its background colour.
	 */
	public void setOpaque(boolean opaque)
	{
		this.opaque = opaque;
		paintBackground();
	}

	/**
	 * A CSS colour; null for none.
	 */
	public void setBackground(String color)
	{
		background = color;
		paintBackground();
	}

	/**
	 * Replaces the border the component had.
	 */
	public void setBorder(Border border)
	{
		border.install(getPeer());
	}

	private void paintBackground()
	{
		getPeer().getStyle().setProperty("backgroundColor", opaque && background != null ? background : "");
	}
}
