/*
 * Checked exception for failed replication steps; each constructor only forwards its message and
 * cause to Exception.
 */
package de.bramezo.replication;

public class ReplicationException extends Exception
{

	public ReplicationException()
	{
		super();
	}

	public ReplicationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ReplicationException(String message)
	{
		super(message);
	}

	public ReplicationException(Throwable cause)
	{
		super(cause);
	}
}
