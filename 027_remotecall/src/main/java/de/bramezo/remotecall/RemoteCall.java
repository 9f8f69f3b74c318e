package de.bramezo.remotecall;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;

/**
 * Client end of one connection to a RemoteServer handler. As the InvocationHandler of a proxy
 * (ServiceUtilities.getRemoteInstance) it sends each interface call with its declared parameter
 * types. A failed call closes the connection.
 */
public class RemoteCall implements InvocationHandler
{
	final Socket socket;
	private final ObjectOutputStream out;
	private final ObjectInputStream in;

	public RemoteCall(String server, int port, String handlerId) throws IOException
	{
		socket = new Socket(server, port);
		try
		{
			out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(handlerId);
			out.flush();
			in = new ObjectInputStream(socket.getInputStream());
		}
		catch (IOException e)
		{
			dispose();
			throw e;
		}
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		Throwable failure;
		try
		{
			out.writeObject(method.getName());
			out.writeObject(method.getParameterTypes());
			out.writeObject(args);
			out.flush();
			out.reset();
			boolean ok = in.readBoolean();
			Object result = in.readObject();
			if(ok)
			{
				return result;
			}
			failure = (Throwable) result;
		}
		catch (IOException | ClassNotFoundException e)
		{
			failure = e;
		}
		dispose();
		throw declared(method, failure);
	}

	/**
	 * The failure as the method declares it: itself if unchecked or declared, else wrapped in a
	 * RemoteCallException, or in the first declared type that takes (String, Throwable).
	 */
	private static Throwable declared(Method method, Throwable failure)
	{
		if(failure instanceof RuntimeException || failure instanceof Error)
		{
			return failure;
		}
		Class<?>[] types = method.getExceptionTypes();
		for(Class<?> type : types)
		{
			if(type.isInstance(failure))
			{
				return failure;
			}
		}
		RemoteCallException e = new RemoteCallException("Remote call failed: " + method.getName(), failure);
		for(Class<?> type : types)
		{
			if(type.isInstance(e))
			{
				return e;
			}
			try
			{
				return (Throwable) type.getConstructor(String.class, Throwable.class).newInstance(e.getMessage(), failure);
			}
			catch (ReflectiveOperationException ex)
			{
				// no such constructor: try the next type
			}
		}
		return e;
	}

	/**
	 * Closes the connection.
	 */
	public void dispose()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			// closed anyway
		}
	}

	/**
	 * Closes the connection of a proxy from ServiceUtilities.getRemoteInstance.
	 */
	public static void dispose(Object proxy)
	{
		((RemoteCall) Proxy.getInvocationHandler(proxy)).dispose();
	}
}
