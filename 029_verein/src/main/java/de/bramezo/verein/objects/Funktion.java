/*
 * Fieldless function type that Java serialization and GWT RPC can transfer.
 */
package de.bramezo.verein.objects;

import java.io.Serializable;

import com.google.gwt.user.client.rpc.IsSerializable;

public class Funktion implements Serializable, IsSerializable
{
    private static final long serialVersionUID = 1L;
}
