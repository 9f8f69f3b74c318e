/*
 * A checked exception for refused access, which GWT RPC can carry because it implements
 * IsSerializable.
 */
package de.bramezo.authentication;

import com.google.gwt.user.client.rpc.IsSerializable;

public class AuthorizationException extends Exception implements IsSerializable
{
    private static final long serialVersionUID = 1L;

    /**
     * GWT serialization needs this no-argument constructor.
     */
    public AuthorizationException()
    {
    }

    public AuthorizationException(String message)
    {
        super(message);
    }
}
