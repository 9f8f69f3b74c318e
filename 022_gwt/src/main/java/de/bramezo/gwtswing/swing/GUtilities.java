package de.bramezo.gwtswing.swing;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.RootPanel;

public class GUtilities
{
	/**
	 * The URL of a plugin's static file: the plugin's folder below the module's folder, e.g.
	 * "solar/de.bramezo.solar.gwt.ui/icons/logo.svg".
	 */
	public static String getResource(String pluginId, String path)
	{
		return GWT.getModuleBaseForStaticFiles() + pluginId + path;
	}

	/**
	 * Adds the component to the page element: the body, or an element with an id.
	 */
	public static void addToWidget(Element parent, GComponent component)
	{
		RootPanel panel = parent == Document.get().getBody() ? RootPanel.get() : RootPanel.get(parent.getId());
		panel.add(component.getWidget());
	}
}
