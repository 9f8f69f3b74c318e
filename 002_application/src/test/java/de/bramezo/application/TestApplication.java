package de.bramezo.application;

import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.util.rcp.RCPUtilities;

/**
 * The runner of ApplicationTest's platform: starts like the solar application, prints what the
 * test checks and ends the JVM.
 */
public class TestApplication extends Application
{
    @Override
    public void run()
    {
        RCPUtilities.initFactories();
        super.run();
        Configuration config = ConfigurationFactory.getApplicationConfiguration();
        System.out.println("updates done: " + isRuntimeUpdatesDone());
        System.out.println("over.key: " + config.getString("over.key"));
        System.out.println("from.base: " + config.getString("from.base"));
        System.out.println("system.identifier: " + config.getString(SYSTEM_IDENTIFIER));
        System.exit(0);
    }
}
