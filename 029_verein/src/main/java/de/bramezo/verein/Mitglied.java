/*
 * Fieldless member type that both Java serialization and GWT RPC accept.
 */
package de.bramezo.verein;

import java.io.Serializable;

import com.google.gwt.user.client.rpc.IsSerializable;

public class Mitglied implements Serializable, IsSerializable
{
    private static final long serialVersionUID = 1L;
}
