/*
 * The remote side that ReplicationClient works with. It lists sync roots and SyncObject trees for
 * a system, hands out and accepts data objects, evicts cache entries and changes a root's
 * replication version. The int constants number these operations, and each one matches a method
 * below by name.
 */
package de.bramezo.replication;

import java.io.IOException;
import java.util.List;

public interface ReplicationServer
{
	public final int GET_SYS_IDENTIFIER = 1;
	public final int GET_SYNC_ROOTS = 2;
	public final int GET_SYNC_OBJECT = 3;
	public final int GET_DATA_OBJECT = 4;
	public final int ADD_DATA_OBJECT = 5;
	public final int SYNC_ROOT_FINISHED = 99;
	
	List<SyncRootObject> getSyncRootObjects(SystemIdentifier sysIdent) throws ReplicationException;
	
	SyncObject getSyncObject(SyncRootObject root, SystemIdentifier sysIdent) throws ReplicationException;

	void store(SyncObject so, Object obj) throws ReplicationException;

	void syncRootFinished(SyncRootObject root) throws ReplicationException;

	Object getDataObject(SyncObject so, SystemIdentifier sysIdent) throws ReplicationException;

	SystemIdentifier getSystemIdentifier() throws ReplicationException;

	void dispose() throws IOException;

	void removeFromCache(Class<?> type, Object primaryKey) throws ReplicationException;

	void changeReplicationVersion(SyncRootObject root) throws ReplicationException;
}
