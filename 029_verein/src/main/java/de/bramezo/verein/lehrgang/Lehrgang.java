/*
 * Fieldless course type that Java serialization and GWT RPC can transfer.
 */
package de.bramezo.verein.lehrgang;

import java.io.Serializable;

import com.google.gwt.user.client.rpc.IsSerializable;

public class Lehrgang implements Serializable, IsSerializable
{
    private static final long serialVersionUID = 1L;
}
