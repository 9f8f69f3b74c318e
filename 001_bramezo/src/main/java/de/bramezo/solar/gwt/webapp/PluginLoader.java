/*
 * Registers the solar web app plugin under Constants.PLUGIN_ID, with ReflectionImpl as its factory
 * for classes created by name. It also loads localization bundles for this app, the gwt library
 * and gwtswing.
 */
package de.bramezo.solar.gwt.webapp;

import de.bramezo.trizia.gwt.AbstractPluginLoader;
import de.bramezo.util.Localizer;

public class PluginLoader extends AbstractPluginLoader
{

	protected void loadPlugin()
	{
		super.loadPlugin(Constants.PLUGIN_ID, new ReflectionImpl());
	}

	@Override
	protected void loadLocalizer()
	{
		// The base bundles load first; the three below are added after them.
		super.loadLocalizer();
		Localizer.getInstance("/localization/de.bramezo.solar.gwt.webapp");
		Localizer.getInstance("/localization/de.bramezo.gwt");
		Localizer.getInstance("/localization/de.bramezo.gwtswing");
	}
}
