/*
 * Runs a LocalizerService over a RemoteServer in the same JVM. The server gets a free port and a
 * LocalizerServiceImpl registered under the interface name, and the configuration points clients
 * at it. A remote instance then loads one bundle and a missing one before it is disposed.
 */
package de.bramezo.util.service;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

import de.bramezo.configuration.ConfigurationFactory;

import de.bramezo.remotecall.RemoteServer;
import de.bramezo.remotecall.ServiceUtilities;

public class LocalizerServiceTest
{
	/** The one place that points ServiceUtilities at a server. */
	static void pointAt(int port)
	{
		ConfigurationFactory.getApplicationConfiguration().setString("remoteserver.host", "localhost");
		ConfigurationFactory.getApplicationConfiguration().setString("remoteserver.port", String.valueOf(port));
	}

	@Test
	public void loadLocalizerOverRemoteServer() throws Exception
	{
		int port;
		// Closing the probe socket frees the port so RemoteServer can bind it.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		RemoteServer server = new RemoteServer(port);
		server.start();
		server.registerClientHandler(LocalizerService.class.getName(), new LocalizerServiceImpl());
		pointAt(port);

		LocalizerService service = ServiceUtilities.getRemoteInstance(LocalizerService.class);
		// The text arrives with its non-ASCII character and its final line break intact.
		assertEquals("title=Sonnenertrag über den Tag\n", service.loadLocalizer("/localization/de.bramezo.test_de"));
		// A missing resource gives null, not an exception.
		assertNull(service.loadLocalizer("/localization/missing"));
		ServiceUtilities.dispose(service);
	}
}
