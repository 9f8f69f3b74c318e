/*
 * Holds the plugin ID that PluginLoader registers this web app under.
 */
package de.bramezo.solar.gwt.webapp;

public interface Constants
{
	public static final String PLUGIN_ID = "de.bramezo.solar.gwt.webapp";
}
