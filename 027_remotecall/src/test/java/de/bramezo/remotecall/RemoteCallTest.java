/*
 * Checks RemoteServer, RemoteCall and ServiceUtilities together against one server that is started
 * once for the class. The server has a Shop handler backed by ShopTarget, which does not implement
 * Shop, so calls are matched only by method name and parameter types. The tests cover plain
 * results on one connection and how remote exceptions arrive under Shop's declared throws. They
 * also check that a failed call closes the connection, and that an absent server fails when the
 * proxy is created.
 */
package de.bramezo.remotecall;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.concurrent.TimeoutException;

import org.junit.BeforeClass;
import org.junit.Test;

import de.bramezo.configuration.ConfigurationFactory;

public class RemoteCallTest
{
	public interface Shop
	{
		String order(String item, int count) throws RemoteException;

		/**
		 * These declared types decide how a remote failure reaches the caller.
		 */
		void cancel(String item) throws RemoteException, TimeoutException;
	}

	/** Registered through DefaultClientHandler(Object); it does not implement Shop. */
	public static class ShopTarget
	{
		public String order(String item, int count)
		{
			return count + " x " + item;
		}

		/**
		 * TimeoutException is declared by Shop and arrives unchanged. SQLException is not
		 * declared, so it arrives wrapped in RemoteException, the first declared type with a
		 * (String, Throwable) constructor.
		 */
		public void cancel(String item) throws TimeoutException, SQLException
		{
			if(item.equals("late"))
			{
				throw new TimeoutException("too late");
			}
			throw new SQLException("no database");
		}
	}

	private static int serverPort;

	@BeforeClass
	public static void startServer() throws IOException
	{
		serverPort = freePort();
		RemoteServer server = new RemoteServer(serverPort);
		server.start();
		// Registering after start works because the server looks up the handler at each call.
		server.registerClientHandler(Shop.class.getName(), new DefaultClientHandler(new ShopTarget()));
	}

	static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/** The one place that points ServiceUtilities at a server. */
	static void pointAt(int port)
	{
		ConfigurationFactory.getApplicationConfiguration().setString("remoteserver.host", "localhost");
		ConfigurationFactory.getApplicationConfiguration().setString("remoteserver.port", String.valueOf(port));
	}

	@Test
	public void callReturnsResult() throws Exception
	{
		pointAt(serverPort);
		Shop shop = ServiceUtilities.getRemoteInstance(Shop.class);
		assertEquals("3 x pear", shop.order("pear", 3));
		// A second call on the same proxy reuses its connection.
		assertEquals("1 x plum", shop.order("plum", 1));
		RemoteCall.dispose(shop);
	}

	@Test
	public void failedCallThrowsAsDeclaredAndCloses() throws Exception
	{
		pointAt(serverPort);
		Shop shop = ServiceUtilities.getRemoteInstance(Shop.class);
		try
		{
			shop.cancel("late");
			fail();
		}
		catch (TimeoutException e)
		{
			assertEquals("too late", e.getMessage());
		}
		// The failed call has closed the connection, so a new proxy is needed for the next call.
		assertTrue(((RemoteCall) Proxy.getInvocationHandler(shop)).socket.isClosed());

		// an undeclared checked exception arrives in the declared RemoteException
		shop = ServiceUtilities.getRemoteInstance(Shop.class);
		try
		{
			shop.cancel("now");
			fail();
		}
		catch (RemoteException e)
		{
			assertEquals("no database", e.getCause().getMessage());
		}
		assertTrue(((RemoteCall) Proxy.getInvocationHandler(shop)).socket.isClosed());
	}

	@Test(expected = ConnectException.class)
	public void nothingListeningThrowsConnectException() throws Exception
	{
		// The free port is released again at once, so nothing listens there and creating the proxy
		// throws ConnectException.
		pointAt(freePort());
		ServiceUtilities.getRemoteInstance(Shop.class);
	}
}
