/*
 * Fieldless honour type that Java serialization and GWT RPC can transfer.
 */
package de.bramezo.verein.ehrung;

import java.io.Serializable;

import com.google.gwt.user.client.rpc.IsSerializable;

public class Ehrung implements Serializable, IsSerializable
{
    private static final long serialVersionUID = 1L;
}
