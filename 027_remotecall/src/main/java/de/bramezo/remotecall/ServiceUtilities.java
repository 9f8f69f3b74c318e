package de.bramezo.remotecall;

import de.bramezo.configuration.ConfigurationFactory;

import java.io.IOException;
import java.lang.reflect.Proxy;

public class ServiceUtilities
{
	/**
	 * A proxy for the interface that calls the handler registered under the interface's name on
	 * the RemoteServer at remoteserver.host / remoteserver.port. It connects at once, so a
	 * refused connection throws java.net.ConnectException here. Release it with dispose.
	 */
	public static <T> T getRemoteInstance(Class<T> iface) throws IOException
	{
		String host = setting("remoteserver.host", "localhost");
		int port = Integer.parseInt(setting("remoteserver.port", "24993"));
		RemoteCall call = new RemoteCall(host, port, iface.getName());
		return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, call));
	}

	public static void dispose(Object proxy)
	{
		RemoteCall.dispose(proxy);
	}

	static String setting(String key, String def)
	{
		return ConfigurationFactory.getApplicationConfiguration().getString(key, def);
	}
}
