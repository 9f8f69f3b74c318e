/*
 * Loads this plugin through AbstractPluginLoader under PLUGIN_ID and, after the inherited
 * localizer setup, obtains both localization bundles that Localize reads from.
 */
package de.bramezo.verein.gwt;

import de.bramezo.trizia.gwt.AbstractPluginLoader;
import de.bramezo.util.Localizer;

public class PluginLoader extends AbstractPluginLoader
{

    public PluginLoader()
    {
    }
    
    protected void loadPlugin()
    {
        super.loadPlugin(Constants.PLUGIN_ID);
    }

    @Override
    protected void loadLocalizer()
    {
        super.loadLocalizer();
        Localizer.getInstance("/localization/"+Constants.PLUGIN_ID);
        Localizer.getInstance("/localization/de.bramezo.verein");
    }
}
