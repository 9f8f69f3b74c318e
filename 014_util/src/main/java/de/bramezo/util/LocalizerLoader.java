/*
 * Holds the single global loader that creates localizers and fills their property maps.
 * setLocalizerLoader must be called, and only once, before the first Localizer.getInstance miss,
 * because getInstance uses getLoader's result directly.
 */
package de.bramezo.util;

import java.util.Map;

public abstract class LocalizerLoader
{
    private static LocalizerLoader loader;

    public static void setLocalizerLoader(LocalizerLoader llLoader)
    {
        if (loader != null)
        {
            throw new RuntimeException("Duplicate call to set Loader");
        }
        loader = llLoader;
    }

    public static LocalizerLoader getLoader()
    {
        return loader;
    }

    /**
     * Fills the given map with the bundle's keys and texts for the locale.
     */
    public abstract void addBundle(String name, Language locale, Map<String, String> properties);
    
    public Localizer getLocalizer(String name)
    {
        Localizer localizer = new Localizer();
        localizer.name = name;
        return localizer;
    }
    
    /**
     * Lets loader subclasses trigger stack building on a Localizer.
     */
    protected Localizer setupStack(Localizer localizer)
    {
        return localizer.setupStack();
    }
}
