/*
 * Fieldless device type that Java serialization and GWT RPC can transfer.
 */
package de.bramezo.verein.geraet;

import java.io.Serializable;

import com.google.gwt.user.client.rpc.IsSerializable;

public class Geraet implements Serializable, IsSerializable
{
    private static final long serialVersionUID = 1L;
}
