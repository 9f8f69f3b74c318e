package de.bramezo.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Holds the named configurations. Their defaults come from the base configuration file, a
 * Properties file with keys &lt;configuration&gt;.&lt;key&gt;, e.g. base.defaultEntityManager.
 */
public class ConfigurationFactory
{
    private static final ConfigurationFactory instance = new ConfigurationFactory();

    private Properties base = new Properties();
    private Map<String, Configuration> configurations = new HashMap<String, Configuration>();

    public static ConfigurationFactory getInstance()
    {
        return instance;
    }

    public static Configuration getApplicationConfiguration()
    {
        return instance.getConfiguration("application");
    }

    /**
     * Loads the base configuration; null is ignored, and loading again adds the values again.
     */
    public void init(URL baseConfigUrl) throws IOException
    {
        if(baseConfigUrl != null)
        {
            try (InputStream in = baseConfigUrl.openStream())
            {
                base.load(in);
            }
        }
    }

    public synchronized Configuration getConfiguration(String name)
    {
        Configuration configuration = configurations.get(name);
        if(configuration == null)
        {
            configuration = new Configuration(name, this);
            configurations.put(name, configuration);
        }
        return configuration;
    }

    String getBaseValue(String name, String key)
    {
        return base.getProperty(name + "." + key);
    }
}
