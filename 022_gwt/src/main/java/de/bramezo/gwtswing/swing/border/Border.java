package de.bramezo.gwtswing.swing.border;

import com.google.gwt.dom.client.Element;

public interface Border
{
	/**
	 * Sets the border on the element's style, replacing the one it had.
	 */
	void install(Element element);
}
