package de.bramezo.update;

import de.bramezo.log.Log;

import java.io.File;
import java.util.Map;

/**
 * Started by Application.update() in a new JVM in the installation folder: installs the newer
 * plugins the update site offers, then runs the system property restartCommand when it is set.
 */
public class SoftwareUpdateRunner
{
    private static final Log LOG = Log.getLogger(SoftwareUpdateRunner.class);

    public static void main(String[] args) throws Exception
    {
        SoftwareUpdate update = new SoftwareUpdate(new File("."));
        for(Map.Entry<String, String> plugin : update.getNewerPlugins().entrySet())
        {
            LOG.info("Installing " + plugin.getKey() + " " + plugin.getValue());
            update.install(plugin.getKey(), plugin.getValue());
        }
        String restartCommand = System.getProperty("restartCommand");
        if(restartCommand != null && !restartCommand.isEmpty())
        {
            Runtime.getRuntime().exec(restartCommand);
        }
    }
}
