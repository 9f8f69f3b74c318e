/*
 * Server-side counterpart that answers the remote calls a LocalReplicationServer makes by method
 * name, on top of Replicator. getSerializedDataObject loads a data object and serializes it for
 * sending. addDataObject rebuilds an incoming object and, in one transaction, stores it together
 * with its Replicateable record, whose versions are copied from the SyncObject.
 * changeReplicationVersion gives a root's record a new random replication version. Failures in
 * these transactional methods roll back before the exception is passed on.
 */
package de.bramezo.replication;

import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.util.rcp.ObjectLock;

import java.io.IOException;

public class RemoteReplicationServer extends Replicator implements ReplicationServer
{
	private static final Log LOG = Log.getLogger(RemoteReplicationServer.class);
	
	private SystemIdentifier systemIdentifier;
	
	public RemoteReplicationServer(EntityManager em, SystemIdentifier sysIdent) throws ReplicationException
	{
		super(em);
		this.systemIdentifier = sysIdent;
	}

	/**
	 * The parameter shadows the field, so the caller's identifier, not this server's own, is
	 * passed to getDataObject.
	 */
	public Object getSerializedDataObject(SystemIdentifier systemIdentifier, SyncObject syncObject) throws ReplicationException
	{
		Object object = getDataObject(syncObject, systemIdentifier);

		object = serializeDataObject(syncObject.getAddonName(), object);
		
		return object;
	}

	public void addDataObject(SyncObject so, Object object) throws ReplicationException, PersistenceException, ClassNotFoundException
	{
		Object rebuilt = rebuildDataObject(so.getAddonName(), object);
		
		EntityManager em = getEntitymanager();
		// The transaction starts outside the try, so a failure to start it triggers no rollback.
		em.startTransaction();
		try
		{
			Replicateable r = Utilities.getReplicateable(getEntitymanager(), Class.forName(so.getClassName()), so.getPrimaryKey().toString());
			
			// The record takes the sender's local and server versions and draws a fresh
			// replication version.
			r.setLocalVersion(so.getLocalVersion());
			r.setServerVersion(so.getServerVersion());
			r.newReplicationVersion();
			
			// The data object is written before its version record, and both are written inside
			// the same transaction.
			store(so, rebuilt);
			store(r);
			
			em.closeTransaction();
		}
		catch(Exception e)
		{
			try
			{
				getEntitymanager().rollbackTransaction();
			}
			catch(PersistenceException e1)
			{
				LOG.error("", e1);
			}
			// The original exception is rethrown unchanged after the rollback.
			throw e;
		}
	}

	public void store(SyncObject syncObject, Object object) throws ReplicationException
    {
		try
        {
	        store(object);
        }
        catch(PersistenceException e)
        {
			try
            {
	            getEntitymanager().rollbackTransaction();
            }
            catch(PersistenceException e1)
            {
    			LOG.error("", e1);
            }
			throw new ReplicationException("Unable to update Object", e);
        }
    }

	public SystemIdentifier getSystemIdentifier() throws ReplicationException
    {
        return systemIdentifier;
    }
	
	/**
	 * Releases every ObjectLock held by the calling thread.
	 */
	public void dispose() throws IOException
	{
		ObjectLock.getInstance().unlockAllCurrentThread();
	}

	public void removeFromCache(Class<?> type, Object primaryKey) throws ReplicationException
    {
		getEntitymanager().removeFromCache(type, primaryKey);
    }

	public void changeReplicationVersion(SyncRootObject currentRoot) throws ReplicationException
    {
		EntityManager em = getEntitymanager();
		try
        {
			em.startTransaction();
			Replicateable r = Utilities.getReplicateable(getEntitymanager(), Class.forName(currentRoot.getClassName()), currentRoot.getPrimaryKey().toString());
	        r.newReplicationVersion();
	        store(r);
			em.closeTransaction();
        }
        catch(Exception e)
        {
        	LOG.warn("", e);
        	try
            {
	            getEntitymanager().rollbackTransaction();
            }
            catch(PersistenceException e1)
            {
            	LOG.error("", e1);
            }
			throw new ReplicationException("", e);
        }
    }
}
