/*
 * An empty type that both Java serialization and GWT RPC can send.
 */
package de.bramezo.authentication;

import java.io.Serializable;

import com.google.gwt.user.client.rpc.IsSerializable;

public class Permission implements Serializable, IsSerializable
{
    private static final long serialVersionUID = 1L;
}
