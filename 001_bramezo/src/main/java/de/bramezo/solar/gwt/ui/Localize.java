package de.bramezo.solar.gwt.ui;

import de.bramezo.solar.gwt.webapp.Constants;
import de.bramezo.util.Localizer;

/**
 * The views' texts, from the bundle the webapp's PluginLoader loads.
 */
class Localize
{
	static String getString(String key, String... params)
	{
		return Localizer.getInstance("/localization/" + Constants.PLUGIN_ID).getString(key, params);
	}
}
