/*
 * A checked exception with the usual message and cause constructors, for failures that callers
 * must declare or handle.
 */
package de.bramezo.util;

import java.io.Serializable;

public class RemoteException extends Exception implements Serializable
{
    private static final long serialVersionUID = 3659159394612933967L;

    public RemoteException()
    {
        super();
    }

    public RemoteException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public RemoteException(String message)
    {
        super(message);
    }

    public RemoteException(Throwable cause)
    {
        super(cause);
    }

}
