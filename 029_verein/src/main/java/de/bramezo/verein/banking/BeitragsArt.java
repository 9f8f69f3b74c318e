/*
 * Fieldless contribution-type class, transferable by Java serialization and GWT RPC.
 */
package de.bramezo.verein.banking;

import java.io.Serializable;

import com.google.gwt.user.client.rpc.IsSerializable;

public class BeitragsArt implements Serializable, IsSerializable
{
    private static final long serialVersionUID = 1L;
}
