/*
 * Records which replicateable entities each thread's transaction changes and raises their
 * Replicateable version records just before commit. The constructor reads the replicateables
 * extension point to learn which classes to watch. After register, transactionStart opens a list
 * for the thread, and after-insert, after-update and after-delete events add entries to it.
 * transactionBeforeCommit turns those entries into version updates, and commit or rollback drops
 * the list. Threads in Replicator.replicationThreads are ignored, so writes made by replication
 * itself raise no versions.
 */
package de.bramezo.replication;

import de.bramezo.log.Log;
import de.bramezo.opa.ConfigurationException;
import de.bramezo.opa.EntityEvent;
import de.bramezo.opa.EntityListener;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceEvent;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.Element;
import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;
import de.bramezo.trizia.ExtensionPoint;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersistenceListener implements de.bramezo.opa.PersistenceListener, EntityListener
{
	private static final Log LOG = Log.getLogger(PersistenceListener.class);
	
	/**
	 * Objects changed in the open transaction, one list per thread. Synchronized because
	 * transactions of several threads put and remove their entries at the same time.
	 */
	private Map<Thread, List<ModifiedObject>> modifiedObjects;
	/**
	 * Matching is against the exact runtime class, so subclasses of a listed class are not
	 * tracked.
	 */
	private Set<Class<?>> replicateableClasses;
	private Set<Class<?>> replicateableRootClasses;
	
	public PersistenceListener()
	{
		modifiedObjects = Collections.synchronizedMap(new HashMap<Thread, List<ModifiedObject>>());
		replicateableClasses = new HashSet<Class<?>>();
		replicateableRootClasses = new HashSet<Class<?>>();
		ExtensionPoint epoint = ExtensionManager.getExtensionPoint(Constants.REPLICATEABLES_EXT_POINT);
		List<Extension> extensions = epoint.getExtensions();
		for(int i = extensions.size() - 1; i >= 0; i--)
		{
			Extension ext = extensions.get(i);
			Element el = ext.getXml();
			List<Element> list = el.getChildsByName("replicateable");
			for(int x=0; x<list.size();x++)
			{
				String classname = list.get(x).getAttribute("class");
				// A class that fails to load is logged and skipped, and the remaining entries are
				// still registered.
				try
				{
					Class<?> clazz = Class.forName(classname);
					replicateableClasses.add(clazz);
					// parseBoolean gives false for a missing attribute or any value other than
					// "true". Such classes are tracked but are not roots.
					if(Boolean.parseBoolean(list.get(x).getAttribute("isRoot")))
					{
						replicateableRootClasses.add(clazz);
					}
				}
				catch(Exception ex)
				{
					LOG.error("Unable to load Replicateables", ex);
				}
			}
		}
	}
	
	public void register(EntityManager em)
	{
		em.addEntityListener(this);
		em.addPersistenceListener(this);
	}
	
	public void transactionStart(PersistenceEvent evt)
	{
		// A fresh list replaces any earlier one for this thread, so each transaction starts empty.
		List<ModifiedObject> list = new ArrayList<ModifiedObject>();
		modifiedObjects.put(Thread.currentThread(), list);
	}

	public void transactionBeforeCommit(PersistenceEvent evt) throws PersistenceException
	{
		List<ModifiedObject> list = modifiedObjects.get(Thread.currentThread());
		if(list != null)
		{
			EntityManager em = (EntityManager) evt.getSource();
			int size = list.size();
			// Entries are removed from the end while the loop runs, which leaves the list empty,
			// so a second before-commit on it finds nothing to do.
			for(int i = size - 1; i >= 0; i--)
			{
				ModifiedObject obj = list.remove(i);
				Replicateable rep = Utilities.getReplicateable(em, obj.type, obj.primaryKey.toString());
				if(rep == null)
				{
					// An entity with no record gets a new one at local version 0, so its first
					// committed change stores local version 1.
					rep = new Replicateable(obj.type, obj.primaryKey.toString());
				}
				// The local version rises by exactly one per commit however many writes hit the
				// entity, because duplicates were filtered when they were recorded.
				rep.setLocalVersion(rep.getLocalVersion() + 1);
				rep.newReplicationVersion();
				rep.setModificationTime(new Timestamp(System.currentTimeMillis()));
				em.store(rep, 0);
			}
		}
	}

	public void transactionRollback(PersistenceEvent evt)
	{
		// Rollback discards the recorded changes, so no version records are raised for them.
		modifiedObjects.remove(Thread.currentThread());
	}

	public void beforeInsert(EntityEvent evt)
	{
		if(!Replicator.replicationThreads.contains(Thread.currentThread()))
		{
			beforeInsertOrUpdate(evt);
		}
	}
	
	public void afterInsert(EntityEvent evt)
	{
		addModifiedObject(evt);
	}
	
	private void addModifiedObject(EntityEvent evt)
	{
		Thread ct = Thread.currentThread();
		if(!Replicator.replicationThreads.contains(ct))
		{
			Object obj = evt.getEntity();
			Class<?> clazz = obj.getClass();
			if(replicateableClasses.contains(clazz))
			{
				EntityManager em = (EntityManager) evt.getSource();
				try
				{
					// Only the first primary key value is kept. It is turned into a string when
					// the record is looked up.
					Object pk = em.getPrimaryKey(obj)[0];
					ModifiedObject mo = new ModifiedObject(clazz, pk);
					// Relies on transactionStart having already created this thread's list.
					List<ModifiedObject> list = modifiedObjects.get(ct);
					// contains uses ModifiedObject.equals, so repeated events for the same class
					// and key leave a single entry.
					if(!list.contains(mo))
					{
						list.add(mo);
					}
				}
				catch(ConfigurationException e)
				{
					LOG.error("", e);
				}
			}
		}
	}

	private void beforeInsertOrUpdate(EntityEvent evt)
	{
	}

	public void beforeUpdate(EntityEvent evt)
	{
		if(!Replicator.replicationThreads.contains(Thread.currentThread()))
		{
			beforeInsertOrUpdate(evt);
		}
	}
	
	public void afterUpdate(EntityEvent evt)
	{
		addModifiedObject(evt);
	}

	public void beforeRebuild(EntityEvent evt)
	{
	}

	public void afterRebuild(EntityEvent evt)
	{
	}

	public void transactionAfterCommit(PersistenceEvent evt) throws PersistenceException
	{
		modifiedObjects.remove(Thread.currentThread());
	}

	public void afterDelete(EntityEvent evt)
	{
		addModifiedObject(evt);
	}

	public void beforeDelete(EntityEvent evt)
	{
	}
}
