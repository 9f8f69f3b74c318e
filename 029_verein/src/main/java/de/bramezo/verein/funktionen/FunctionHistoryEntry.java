/*
 * Fieldless function-history entry type, transferable by Java serialization and GWT RPC.
 */
package de.bramezo.verein.funktionen;

import java.io.Serializable;

import com.google.gwt.user.client.rpc.IsSerializable;

public class FunctionHistoryEntry implements Serializable, IsSerializable
{
    private static final long serialVersionUID = 1L;
}
