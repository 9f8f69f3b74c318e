/*
 * Runs the `<update>` entries that extensions of the runtime-update extension point declare. Each
 * entry is checked against the version stored under `runtimeupdate.<name>` in the application
 * configuration. Its `class` object is built and initialised with the name, version, declaring
 * plugin and its `<param>` name/value pairs, then executed. The stored version is written only
 * after that.
 */
package de.bramezo.update;

import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.log.Log;
import de.bramezo.trizia.Element;
import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;
import de.bramezo.trizia.ExtensionPoint;
import de.bramezo.trizia.Plugin;
import de.bramezo.util.Utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the runtime updates the plugins declare, in the order they declare them. The version
 * applied last is kept per update name in the application configuration
 * (runtimeupdate.&lt;name&gt;), so each version runs once.
 */
public class UpdateManager
{
    public static final String RUNTIME_UPDATE_EXTENSION_POINT = "de.bramezo.update.runtimeupdate";

    private static final Log LOG = Log.getLogger(UpdateManager.class);

    public void runtimeUpdate() throws Exception
    {
        ExtensionPoint point = ExtensionManager.getExtensionPoint(RUNTIME_UPDATE_EXTENSION_POINT);
        // With no such extension point registered, nothing runs and the configuration is not read.
        if(point == null)
        {
            return;
        }
        Configuration config = ConfigurationFactory.getApplicationConfiguration();
        for(Extension extension : point.getExtensions())
        {
            for(Element el : extension.getXml().selectElements("update"))
            {
                String name = el.getAttribute("name");
                String version = el.getAttribute("version");
                String applied = config.getString("runtimeupdate." + name);
                // An update with no stored version always runs. Otherwise it runs only when
                // `compareVersions(applied, version)` is positive, the same test `SoftwareUpdate`
                // uses for a newer offered version. For example, stored 1.0.0 and declared 1.0.1
                // runs, while declared 1.0.0 is skipped.
                if(applied != null && Utilities.compareVersions(applied, version) <= 0)
                {
                    continue;
                }
                Map<String, String> parameters = new HashMap<String, String>();
                for(Element param : el.selectElements("param"))
                {
                    parameters.put(param.getAttribute("name"), param.getAttribute("value"));
                }
                RuntimeUpdate update = (RuntimeUpdate)Plugin.createObjectInstance(el, "class");
                update.init(name, version, extension.getPlugin(), parameters);
                LOG.info("Runtime update: " + update);
                update.execute();
                // The version is recorded after `execute()`, so an update that throws is not
                // marked as applied and runs again next time. The exception also stops every later
                // entry.
                config.setString("runtimeupdate." + name, version);
            }
        }
    }
}
