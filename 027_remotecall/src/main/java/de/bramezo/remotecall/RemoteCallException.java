package de.bramezo.remotecall;

/**
 * A remote call failed: the cause is the remote failure or the transport error.
 */
public class RemoteCallException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RemoteCallException(String message)
	{
		super(message);
	}

	public RemoteCallException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public RemoteCallException(Throwable cause)
	{
		super(cause);
	}
}
