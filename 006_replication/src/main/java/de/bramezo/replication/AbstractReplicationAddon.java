/*
 * Base for replication add-ons: it holds a Replicator supplied from outside and builds a
 * SyncObject for a root. To do that it reads the root's Replicateable record inside a transaction.
 * setReplicator must run before getSyncObject, which gets its entity manager through the
 * Replicator.
 */
package de.bramezo.replication;

import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;

public abstract class AbstractReplicationAddon implements ReplicationAddon
{

	private Replicator replicator;

	public SyncObject getSyncObject(SyncRootObject root, SystemIdentifier systemIdentifier) throws ReplicationException
	{
		SyncObject sroot = null;
		EntityManager em = replicator.getEntitymanager();

		try
		{
			em.startTransaction();
			// The primary key is turned into a string because Replicateable records store their
			// keys as strings.
			Replicateable rroot = Utilities.getReplicateable(em, Class.forName(root.getClassName()), root.getPrimaryKey().toString());
			sroot = new SyncObject(getClass().getName(), root.getClassName(), root.getPrimaryKey(),
			        rroot.getServerVersion(), rroot.getLocalVersion());
			em.closeTransaction();
		}
		catch(Exception ex)
		{
			// Any failure in the lookup rolls back the transaction and is reported as a
			// ReplicationException. A failed rollback reports its own message instead.
			try
            {
	            em.rollbackTransaction();
            }
            catch(PersistenceException e)
            {
    			throw new ReplicationException("Unable to rollback.");
            }
			throw new ReplicationException("Unable to get SyncRootObjects.");
		}		
		return sroot;
	}

	public void setReplicator(Replicator rep)
	{
		this.replicator = rep;
	}

	public Replicator getReplicator()
	{
		return replicator;
	}
	
	/**
	 * Empty by default, so add-ons that do nothing here need not override it.
	 */
	public void createDummyIfAllowed(SyncObject rchild) throws ReplicationException
    {
    }
}
