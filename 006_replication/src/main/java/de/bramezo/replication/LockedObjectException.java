/*
 * A ReplicationException subtype with constructors taking nothing, a message, a cause, or both.
 */
package de.bramezo.replication;

public class LockedObjectException extends ReplicationException
{

	public LockedObjectException()
	{
	}

	public LockedObjectException(String message, Throwable cause)
    {
		super(message, cause);
    }

	public LockedObjectException(String message)
    {
		super(message);
    }

	public LockedObjectException(Throwable cause)
    {
		super(cause);
    }
}
