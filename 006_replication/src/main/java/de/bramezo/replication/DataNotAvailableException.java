/*
 * An IOException that reports data that could not be obtained, built from a message, a cause or
 * both.
 */
package de.bramezo.replication;

import java.io.IOException;

public class DataNotAvailableException extends IOException
{

	public DataNotAvailableException(Exception ex)
    {
		super(ex);
    }

	public DataNotAvailableException(String message, Exception ex)
	{
		super(message, ex);
	}

	public DataNotAvailableException(String message)
    {
		super(message);
    }

	
}
