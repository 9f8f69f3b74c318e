/*
 * Fieldless duty-kind type that Java serialization and GWT RPC can transfer.
 */
package de.bramezo.verein.dienst;

import java.io.Serializable;

import com.google.gwt.user.client.rpc.IsSerializable;

public class Dienstart implements Serializable, IsSerializable
{
    private static final long serialVersionUID = 1L;
}
