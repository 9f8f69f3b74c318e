/*
 * Shared identifiers: the server call handler ID and the replicateables extension point.
 */
package de.bramezo.replication;

public interface Constants
{
	String SERVER_HANDLER_ID = "de.bramezo.replication.RemoteReplicationServerID";
	String REPLICATEABLES_EXT_POINT = "de.bramezo.replication.replicateables";

}
