/*
 * Exposes the plugin identifier string as a shared constant for other classes.
 */
package de.bramezo.solar;

public interface Constants
{
    public static final String PLUGIN_ID = "de.bramezo.solar";

}
