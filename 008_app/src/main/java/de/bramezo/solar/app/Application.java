/*
 * Starts the application by initialising the RCP factories and running the base application, then
 * blocks, checking every three seconds for a file named "shutdown" in the working directory, and
 * exits the JVM once it appears. Creating the entity manager also registers a PersistenceListener
 * on the default entity manager. Initialisation starts a remote server on port 24993 and registers
 * the solar and localizer service handlers on it.
 */
package de.bramezo.solar.app;

import de.bramezo.log.Log;
import de.bramezo.opa.ConfigurationException;
import de.bramezo.opa.EntityManager;
import de.bramezo.remotecall.RemoteServer;
import de.bramezo.solar.rcp.SolarService;
import de.bramezo.solar.rcp.service.SolarServiceImpl;
import de.bramezo.util.rcp.RCPUtilities;
import de.bramezo.util.service.LocalizerService;
import de.bramezo.util.service.LocalizerServiceImpl;

import java.io.File;
import java.io.IOException;

public class Application extends de.bramezo.application.Application
{
	private static final Log LOG = Log.getLogger(Application.class);
	
	private RemoteServer remoteServer;
	
	@Override
	public void run()
	{
		RCPUtilities.initFactories();
		super.run();
		// Keep running until a file named "shutdown" appears
		File shutdown = new File("shutdown");
		while (!shutdown.exists())
		{
			try
			{
				// An interrupt is only logged and the loop goes on, so the shutdown file is the
				// only way to end it.
				Thread.sleep(3000);
			}
			catch (InterruptedException e)
			{
				LOG.error("", e);
			}
		}
		// Deleting the file keeps the next start from seeing it and exiting at once.
		shutdown.delete();
		// The web server's threads would keep the JVM alive.
		System.exit(0);
	}

	@Override
	protected void createEntityManager() throws ConfigurationException
	{
		super.createEntityManager();
		EntityManager.getDefaultEntityManager().addEntityListener(new PersistenceListener());
	}
	
	@Override
	protected void init()
	{
		super.init();
		remoteServer = new RemoteServer(24993);
		try
		{
			remoteServer.start();
		}
		catch (IOException e)
		{
			// A failed start is only logged, and the handlers below are still registered.
			LOG.error("", e);
		}
		initRemoteServer(remoteServer);
		// Handlers are keyed by the fully qualified name of the service interface.
		remoteServer.registerClientHandler(SolarService.class.getName(), new SolarServiceImpl());
		remoteServer.registerClientHandler(LocalizerService.class.getName(), new LocalizerServiceImpl());
	}

}
