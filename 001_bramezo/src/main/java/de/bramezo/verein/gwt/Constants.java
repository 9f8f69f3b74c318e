/*
 * Holds the plugin id used for loading and localization lookups.
 */
package de.bramezo.verein.gwt;

public interface Constants
{
    public static final String PLUGIN_ID = "de.bramezo.verein.gwt";
}
