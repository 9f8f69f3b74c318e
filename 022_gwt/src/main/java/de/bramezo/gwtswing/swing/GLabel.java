/*
 * Shows a GImageIcon as a GWT Image, sized in pixels to the icon's width and height.
 */
package de.bramezo.gwtswing.swing;

import com.google.gwt.user.client.ui.Image;

/**
 * A label showing an icon.
 */
public class GLabel extends GComponent
{
	public GLabel(GImageIcon icon)
	{
		super(new Image(icon.getUrl()));
		getWidget().setPixelSize(icon.getWidth(), icon.getHeight());
		getPeer().addClassName("gwts-GLabel");
	}
}
