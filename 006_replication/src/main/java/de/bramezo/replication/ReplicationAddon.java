/*
 * Contract for add-ons that list sync roots, describe a root as a SyncObject and load its data
 * object. They also convert that object to and from the form sent between systems, working against
 * the Replicator given by setReplicator.
 */
package de.bramezo.replication;

import java.util.List;

public interface ReplicationAddon
{

	public void setReplicator(Replicator rep);
	
	public List<SyncRootObject> getSyncRootObjects(SystemIdentifier systemIdentifier) throws ReplicationException;
	
	public SyncObject getSyncObject(SyncRootObject root, SystemIdentifier systemIdentifier) throws ReplicationException;

	public Object rebuildDataObject(Object object) throws ReplicationException;
	public Object serializeDataObject(Object object) throws ReplicationException;

	public Object getDataObject(SyncObject syncObject) throws ReplicationException;

	public void createDummyIfAllowed(SyncObject rchild) throws ReplicationException;
	
}
