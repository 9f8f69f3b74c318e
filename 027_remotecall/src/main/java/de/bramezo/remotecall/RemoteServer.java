package de.bramezo.remotecall;

import de.bramezo.log.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accepts remote calls on a TCP port: one thread per connection, its calls answered in order.
 * The client names its handler id first; then each call is a method name, its parameter types
 * and its arguments, and each answer an ok flag with the result or the Throwable.
 */
public class RemoteServer
{
	private static final Log LOG = Log.getLogger(RemoteServer.class);

	private final int port;
	// Looked up at each call: handlers may be registered after start().
	private final Map<String, DefaultClientHandler> handlers = new ConcurrentHashMap<String, DefaultClientHandler>();

	public RemoteServer(int port)
	{
		this.port = port;
	}

	public void registerClientHandler(String id, DefaultClientHandler handler)
	{
		handlers.put(id, handler);
	}

	/**
	 * Binds the port and returns; connections are accepted on a background thread.
	 */
	public void start() throws IOException
	{
		final ServerSocket serverSocket = new ServerSocket(port);
		Thread acceptor = new Thread("RemoteServer " + port)
		{
			public void run()
			{
				while(true)
				{
					try
					{
						final Socket socket = serverSocket.accept();
						Thread connection = new Thread("RemoteServer connection " + socket.getRemoteSocketAddress())
						{
							public void run()
							{
								serve(socket);
							}
						};
						connection.setDaemon(true);
						connection.start();
					}
					catch (IOException e)
					{
						LOG.error("", e);
						return;
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void serve(Socket socket)
	{
		try
		{
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			String id = (String) in.readObject();
			while(true)
			{
				String methodName = (String) in.readObject();
				Class<?>[] types = (Class<?>[]) in.readObject();
				Object[] args = (Object[]) in.readObject();
				DefaultClientHandler handler = handlers.get(id);
				Object result;
				boolean ok = false;
				try
				{
					if(handler == null)
					{
						throw new RemoteCallException("Unknown client handler: " + id);
					}
					result = handler.handleCall(methodName, types, args);
					ok = true;
				}
				catch (Throwable t)
				{
					result = t;
				}
				out.writeBoolean(ok);
				out.writeObject(result);
				out.flush();
				out.reset();
			}
		}
		catch (EOFException e)
		{
			// the client closed the connection
		}
		catch (Exception e)
		{
			LOG.warn("", e);
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				// already gone
			}
		}
	}
}
