package de.bramezo.log.rcp;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.LogManager;

/**
 * JVM side of de.bramezo.log.Log: loads a java.util.logging properties file as the log
 * configuration.
 */
public class LogImpl
{
    /**
     * A null URL keeps the current configuration. A configuration that can't be read is reported
     * on stderr and leaves the current one in force.
     */
    public static void loadConfiguration(URL url)
    {
        if(url == null)
        {
            return;
        }
        try (InputStream in = url.openStream())
        {
            LogManager.getLogManager().readConfiguration(in);
        }
        catch (IOException e)
        {
            System.err.println("Log configuration " + url + " could not be read: " + e);
        }
    }
}
