/*
 * Pulls and pushes replicated objects between this system's entity manager and a
 * ReplicationServer, one sync root at a time. synchronize repeats _synchronize passes, three
 * seconds apart, until a pass reports no change. Each pass pairs remote roots with local ones by
 * equality and compares their replication versions. For pairs that differ, it walks the SyncObject
 * trees recursively and decides per node whether to pull with localUpdate, push with remoteUpdate
 * or add a missing node. currentRoot is shared state: remoteUpdate and localUpdate read it to
 * evict the root from a cache, so they only make sense while a pass has set it.
 */
package de.bramezo.replication;

import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.util.rcp.ObjectLock;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ReplicationClient extends Replicator
{
	private static final Log LOG = Log.getLogger(ReplicationClient.class);
	/**
	 * Sent with every server request and every addon query, so both sides select roots and objects
	 * for the same system.
	 */
	private SystemIdentifier systemIdentifier;
	/**
	 * The root being handled by the running pass; it is set before each remote root is processed
	 * and keeps the last one afterwards.
	 */
	private SyncRootObject currentRoot;

	public ReplicationClient(EntityManager em, SystemIdentifier systemIdentifier) throws ReplicationException
	{
		super(em);
		this.systemIdentifier = systemIdentifier;
	}

	/**
	 * Returns only after a pass in which nothing was added, pushed or pulled. A missing class
	 * aborts with ReplicationException, while other failures for a root are logged inside the pass
	 * and do not stop the loop.
	 */
	public void synchronize(ReplicationServer server) throws ReplicationException
	{
		try
		{
			boolean anythingChanged = _synchronize(server);
			while(anythingChanged)
			{
				try 
				{
					// An interrupt only cuts the pause short; it is logged and the next pass runs
					// anyway.
					Thread.sleep(3000);
				}
				catch (InterruptedException e) {
					LOG.error("", e);
				};
				LOG.debug("There were still changes in Replication. Forcing next run.");
				anythingChanged = _synchronize(server);
			}
		}
		catch (ClassNotFoundException ex)
		{
			throw new ReplicationException("Replication failed because of missing classes.", ex);
		}
	}
	
	/**
	 * Returns true if any root was added on either side or had changes in its tree, which tells
	 * the caller to run another pass.
	 */
	public boolean _synchronize(ReplicationServer server) throws ReplicationException, ClassNotFoundException
	{
		boolean anythingChanged = false;
		List<SyncRootObject> localSyncRoots = getSyncRootObjects(systemIdentifier);
		List<SyncRootObject> remoteSyncRoots = server.getSyncRootObjects(systemIdentifier);
		int counter = 0;
		// counter counts only roots that need work, so at most 1000 of them are handled per pass,
		// and unchanged pairs cost nothing. Example: 1500 new remote roots leave 500 for the next
		// pass, which runs because anythingChanged is true.
		for (int i = 0; i < remoteSyncRoots.size() && counter < 1000; i++)
		{
			currentRoot = remoteSyncRoots.get(i);
			// Matching uses SyncRootObject equality, so the index finds the local counterpart of
			// the same root.
			int index = localSyncRoots.indexOf(currentRoot);
			try
			{
				if (index >= 0)
				{
					SyncRootObject lroot = localSyncRoots.get(index);
					// Equal replication versions mean the whole tree is taken as in step, and it
					// is skipped without locking.
					if (lroot.getReplicationVersion() != currentRoot.getReplicationVersion())
					{
						counter++;
						getEntitymanager().startTransaction();
						// The lock on the root's cache key is held across the tree walk and is
						// released in the finally below, together with every other lock the thread
						// holds.
						ObjectLock.getInstance().lock(getEntitymanager().getCacheKey(Class.forName(currentRoot.getClassName()), currentRoot.getPrimaryKey()));
						SyncObject rSyncObject = server.getSyncObject(currentRoot, systemIdentifier);
						SyncObject lSyncObject = getSyncObject(currentRoot, systemIdentifier);
						boolean changed = synchronize(server, lSyncObject, rSyncObject);
						// No node differed, so only the root's replication version is copied from
						// the remote root, which stops the pair comparing as different on the next
						// pass.
						if (!changed)
						{
							Replicateable replicateable = Utilities.getReplicateable(getEntitymanager(), Class.forName(lSyncObject.getClassName()), lSyncObject.getPrimaryKey().toString());
							replicateable.setReplicationVersion(currentRoot.getReplicationVersion());
							// Puts the thread in the shared replicationThreads set for this store
							// only; the finally removes it even if the store throws.
							replicationThreads.add(Thread.currentThread());
							try
							{
								getEntitymanager().store(replicateable);
							}
							finally
							{
								replicationThreads.remove(Thread.currentThread());
							}
							LOG.debug("Nothing changed in syncroot. Will save replicationversion of remote object.");
						}
						else
						{
							anythingChanged = true;
							// Something changed, so the server is asked to change the root's
							// replication version, and the loop is told to run again.
							server.changeReplicationVersion(currentRoot);
						}
						getEntitymanager().closeTransaction();
					}
				}
				else
				{
					// The root exists only remotely, so its whole tree is fetched and added
					// locally if the hook allows it.
					if (isSyncAllowed(currentRoot))
					{
						counter++;
						SyncObject robject = server.getSyncObject(currentRoot, systemIdentifier);
						localAddNewObject(server, robject);
						anythingChanged = true;
					}
				}
			}
			catch (Exception ex)
			{
				// Any failure, including a lock timeout, skips only this root: it is logged, the
				// open transaction is rolled back and the loop continues.
				LOG.warn("SyncRoot could not be replicated. " + currentRoot, ex);
				try
				{
					getEntitymanager().rollbackTransaction();
				}
				catch (PersistenceException e)
				{
					LOG.error("", e);
				}
			}
			finally
			{
				syncRootFinished(currentRoot);
				// Removing matched roots leaves localSyncRoots holding only the roots the server
				// does not know, which the second loop pushes.
				if (index >= 0) localSyncRoots.remove(index);
				// This unlock runs for every remote root. Class.forName here can throw
				// ClassNotFoundException out of the pass, and synchronize turns it into a
				// ReplicationException.
				ObjectLock.getInstance().unlock(getEntitymanager().getCacheKey(Class.forName(currentRoot.getClassName()), currentRoot.getPrimaryKey()), true);
			}
		}

		// Roots present only locally are pushed with their full trees. This loop does not
		// increment counter, so it stops early only if the first loop already reached 1000.
		for (int i = 0; i < localSyncRoots.size() && counter < 1000; i++)
		{
			SyncRootObject lroot = localSyncRoots.get(i);
			try
			{
				SyncObject lobject = getSyncObject(lroot, systemIdentifier);
				remoteAddNewObject(server, lobject);
				// Set after the push, so a push that fails every time does not force pass after pass.
				anythingChanged = true;
			}
			catch (Exception ex)
			{
				LOG.warn("SyncRoot could not be replicated. " + lroot, ex);
			}
			finally
			{
				syncRootFinished(lroot);
			}
		}
		return anythingChanged;
	}

	/**
	 * Hooks for subclasses to filter remote objects and roots before they are added locally; by
	 * default everything is allowed.
	 */
	protected boolean isSyncAllowed(SyncObject robject)
	{
		return true;
	}

	protected boolean isSyncAllowed(SyncRootObject robject)
	{
		return true;
	}

	/**
	 * Compares the local node's localVersion with its serverVersion to detect a local change, and
	 * the local serverVersion with the remote localVersion to detect a remote one. Example: local
	 * 5/3 with remote 3 is a local change and is pushed; local 3/3 with remote 4 is pulled; local
	 * 5/3 with remote 4 is a conflict, and the remote copy wins; remote 2, below the local
	 * serverVersion 3, is a reset, so local data is pushed again.
	 */
	protected boolean synchronize(ReplicationServer server, SyncObject lSyncObject, SyncObject rSyncObject) throws ReplicationException
	{
		boolean changed = true;
		if (lSyncObject.getLocalVersion() != lSyncObject.getServerVersion())
		{
			if (lSyncObject.getServerVersion() != rSyncObject.getLocalVersion())
			{
				if (lSyncObject.getServerVersion() > rSyncObject.getLocalVersion())
				{
					LOG.debug("Object remote side has been reset to older version");
					//Replicateable on the remote side have been reset.
					SyncObject so = new SyncObject(lSyncObject.getAddonName(), lSyncObject.getClassName(), lSyncObject.getPrimaryKey(), lSyncObject.getServerVersion(), lSyncObject.getLocalVersion());
					remoteUpdate(server, so);
				}
				else
				{
					LOG.debug("Conflict found " + lSyncObject);
					localUpdate(server, rSyncObject);
				}
			}
			else
			{
				LOG.debug("Object changed locally: " + lSyncObject);
				// The copy sent carries the remote node's serverVersion and the local
				// localVersion; updateReplicateable then records that localVersion as both local
				// versions.
				SyncObject so = new SyncObject(lSyncObject.getAddonName(), lSyncObject.getClassName(), lSyncObject.getPrimaryKey(), rSyncObject.getServerVersion(), lSyncObject.getLocalVersion());
				remoteUpdate(server, so);
			}
		}
		else
		{
			if (lSyncObject.getServerVersion() != rSyncObject.getLocalVersion())
			{
				if (lSyncObject.getServerVersion() > rSyncObject.getLocalVersion())
				{
					LOG.debug("Object remote side has been reset to older version");
					//Replicateable on the remote side have been reset.
					SyncObject so = new SyncObject(lSyncObject.getAddonName(), lSyncObject.getClassName(), lSyncObject.getPrimaryKey(), lSyncObject.getServerVersion(), lSyncObject.getLocalVersion());
					remoteUpdate(server, so);
				}
				else
				{
					LOG.debug("Object changed on remote side");
					localUpdate(server, rSyncObject);
				}
			}
			else
			{
				// The node itself is in step, but its children are still compared below, because a
				// child can change without its parent.
				changed = false;
			}
		}

		// These are copies, so removing matched children below does not alter the SyncObjects' own
		// lists.
		List<SyncObject> rSubObjects = new ArrayList<SyncObject>(rSyncObject.getSubobjects());
		List<SyncObject> lSubObjects = new ArrayList<SyncObject>(lSyncObject.getSubobjects());

		for (int i = 0; i < rSubObjects.size(); i++)
		{
			SyncObject rchild = rSubObjects.get(i);
			int index = lSubObjects.indexOf(rchild);
			if (index >= 0)
			{
				SyncObject lchild = lSubObjects.get(index);
				changed |= synchronize(server, lchild, rchild);
				// Matched children are removed, so what remains afterwards exists only locally.
				lSubObjects.remove(index);
			}
			else
			{
				if (isSyncAllowed(rchild))
				{
					localAddNewObject(server, rchild);
					changed = true;
				}
			}
		}
		// Local-only children are pushed without a check; isSyncAllowed is consulted only for
		// remote-only children.
		for (int i = 0; i < lSubObjects.size(); i++)
		{
			SyncObject lchild = lSubObjects.get(i);
			remoteAddNewObject(server, lchild);
			changed = true;
		}
		return changed;
	}

	/**
	 * Pushes the local data, then records so's localVersion as both versions locally. Failures are
	 * rolled back and rethrown.
	 */
	private void remoteUpdate(ReplicationServer server, SyncObject so) throws ReplicationException
	{
		// Local data is read before the transaction opens. The cache eviction names currentRoot's
		// class and key, not those of so.
		Object obj = getDataObject(so, systemIdentifier);
		EntityManager em = getEntitymanager();
		try
		{
			em.startTransaction();
			server.store(so, obj);
			server.removeFromCache(Class.forName(currentRoot.getClassName()), currentRoot.getPrimaryKey());
			updateReplicateable(so);
			em.closeTransaction();
		}
		catch(Exception ex)
		{
			try
			{
				em.rollbackTransaction();
			}
			catch (PersistenceException e)
			{
				LOG.error("", e);
			}
			throw new ReplicationException("Unable to update Object", ex);
		}
	}

	/**
	 * Looks up or creates the Replicateable for so and sets both of its versions to so's
	 * localVersion, which marks the node as in step at that version.
	 */
	private void updateReplicateable(SyncObject so) throws ReplicationException
	{
		try
		{
			getEntitymanager().startTransaction();
			Replicateable rep = Utilities.getReplicateable(getEntitymanager(), Class.forName(so.getClassName()), so.getPrimaryKey().toString());
			rep.setServerVersion(so.getLocalVersion());
			rep.setLocalVersion(so.getLocalVersion());
			LOG.debug("Updating local instance: " + rep);
			store(rep);

			getEntitymanager().closeTransaction();
		}
		catch(Exception e)
		{
			try
			{
				getEntitymanager().rollbackTransaction();
			}
			catch (PersistenceException e1)
			{
				LOG.error("", e1);
			}
			throw new ReplicationException(e);
		}
	}
	
	/**
	 * Fetches the server's data for so, stores it locally, evicts currentRoot from the local cache
	 * and records so's localVersion as both local versions.
	 */
	private void localUpdate(ReplicationServer server, SyncObject so) throws ReplicationException
	{
		Object obj = server.getDataObject(so, systemIdentifier);
		try
		{
			EntityManager em = getEntitymanager();
			em.startTransaction();
			store(obj);
			em.removeFromCache(Class.forName(currentRoot.getClassName()), currentRoot.getPrimaryKey());
			updateReplicateable(so);
			em.closeTransaction();
		}
		catch(Exception e)
		{
			try
			{
				getEntitymanager().rollbackTransaction();
			}
			catch (PersistenceException e1)
			{
				LOG.error("", e1);
			}
			throw new ReplicationException("Unable to update Object", e);
		}
	}

	/**
	 * Walks the subtree depth-first with an explicit stack, storing each node before its children;
	 * children are pushed in list order, so the last child is popped first.
	 */
	private void remoteAddNewObject(ReplicationServer server, SyncObject lchild) throws ReplicationException
	{
		LOG.debug("Object is new on local side");
		Stack<SyncObject> sobjects = new Stack<SyncObject>();
		sobjects.push(lchild);
		while(!sobjects.isEmpty())
		{
			SyncObject so = sobjects.pop();
			if (so.getSubobjects() != null)
			{
				sobjects.addAll(so.getSubobjects());
			}
			Object obj = getDataObject(so, systemIdentifier);
			// The copy sent carries serverVersion -1 instead of any earlier synced version; after
			// the store, both local versions are set to localVersion.
			so = new SyncObject(so.getAddonName(), so.getClassName(), so.getPrimaryKey(), -1, so.getLocalVersion());
			server.store(so, obj);
			updateReplicateable(so);
		}
	}

	private void localAddNewObject(ReplicationServer server, SyncObject rchild) throws ReplicationException
	{
		// The addon may create a placeholder for the top node first, in its own transaction,
		// before the tree is stored.
		createDummyIfAllowed(rchild);
		Stack<SyncObject> sobjects = new Stack<SyncObject>();
		sobjects.push(rchild);
		while(!sobjects.isEmpty())
		{
			SyncObject so = sobjects.pop();
			if (so.getSubobjects() != null)
			{
				List<SyncObject> childs = so.getSubobjects();
				// Children are pushed in reverse, so they are popped in list order; a child that
				// fails isSyncAllowed is skipped together with its whole subtree.
				for (int i = childs.size() - 1; i >= 0; i--)
				{
					SyncObject schild = childs.get(i);
					if (isSyncAllowed(schild))
					{
						sobjects.push(schild);
					}
				}
			}
			Object obj = server.getDataObject(so, systemIdentifier);
			LOG.debug("Object is new on remote side: " + obj);
			try
			{
				getEntitymanager().startTransaction();
				store(obj);
				updateReplicateable(so);
				getEntitymanager().closeTransaction();
			}
			catch (PersistenceException e)
			{
				// Only PersistenceException reaches this rollback; a ReplicationException from
				// store or updateReplicateable passes straight through.
				try
				{
					getEntitymanager().rollbackTransaction();
				}
				catch (PersistenceException e1)
				{
					LOG.error("", e1);
				}
				throw new ReplicationException("Unable to add Object", e);
			}
		}
	}

	/**
	 * Does nothing; the entity manager is not closed here.
	 */
	public void dispose()
	{
	}
}
