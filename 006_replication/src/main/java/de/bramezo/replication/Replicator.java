/*
 * Base class that loads replication addons from an extension point and routes each request to
 * them. Roots are gathered from every addon, a root's SyncObject comes from the first addon that
 * returns one, and data objects go through the addon named in the SyncObject. Local writes are
 * wrapped in transactions, and the writing thread is kept in replicationThreads while they run.
 * getSyncObject locks the root's cache key and leaves it locked, and syncRootFinished releases
 * every lock of the current thread, so the two are called as a pair on one thread.
 */
package de.bramezo.replication;

import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.Element;
import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;
import de.bramezo.trizia.ExtensionPoint;
import de.bramezo.util.InitializedObject;
import de.bramezo.util.rcp.ObjectLock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Replicator
{
	public static final String REPLICATION_ADDON_EXT_POINT = "de.bramezo.replication.addon";
	private EntityManager entitymanager;
	/**
	 * Keyed by the addon's class name, so a SyncObject's addon name must be that class name for
	 * lookups to find the addon; an unknown name yields null.
	 */
	private Map<String, ReplicationAddon> addons = new HashMap<String, ReplicationAddon>();

	/**
	 * Static and synchronized, so it is shared by all replicators; a thread is in it only while
	 * one of the store paths runs.
	 */
	static Set<Thread> replicationThreads = Collections.synchronizedSet(new HashSet<Thread>());
	/**
	 * When this is null, addons are visited in HashMap order, which is unspecified.
	 */
	private Comparator<ReplicationAddon> addonComparator = null;

	public Replicator(EntityManager em) throws ReplicationException
	{
		entitymanager = em;
		loadAddons();
	}

	protected void loadAddons() throws ReplicationException
	{
		ExtensionPoint epoint = ExtensionManager.getExtensionPoint(REPLICATION_ADDON_EXT_POINT);
		List<Extension> extensions = epoint.getExtensions();

		// Extensions are read last to first. An addon class listed twice ends up as one instance,
		// the one from the earliest extension.
		for (int i = extensions.size() - 1; i >= 0; i--)
		{
			Extension ext = extensions.get(i);
			Element el = ext.getXml();
			List<Element> list = el.getChildsByName("addon");
			for (int x = 0; x < list.size(); x++)
			{
				String classname = list.get(x).getAttribute("class");
				try
				{
					Class<ReplicationAddon> clazz = (Class<ReplicationAddon>) Class.forName(classname);
					// The addon needs a no-argument constructor; any failure to load or create it
					// aborts construction with ReplicationException.
					ReplicationAddon addon = clazz.newInstance();
					addon.setReplicator(this);
					addons.put(classname, addon);
				}
				catch (Exception ex)
				{
					throw new ReplicationException(ex);
				}
			}
		}
	}

	public List<SyncRootObject> getSyncRootObjects(SystemIdentifier sysIdent) throws ReplicationException
	{
		List<SyncRootObject> roots = new ArrayList<SyncRootObject>();
		List<ReplicationAddon> aos = new ArrayList<ReplicationAddon>(addons.values());
		// The list is sorted only if a comparator is set. Null lists from addons are skipped, and
		// the result is empty if no addon returns roots.
		if (addonComparator != null) Collections.sort(aos, addonComparator);
		for (ReplicationAddon addon : aos)
		{
			List<SyncRootObject> list = addon.getSyncRootObjects(sysIdent);
			if (list != null) roots.addAll(list);
		}
		return roots;
	}

	public SyncObject getSyncObject(SyncRootObject root, SystemIdentifier sysIdent) throws ReplicationException
	{
		String lockedObject;
		try
		{
			lockedObject = getEntitymanager().getCacheKey(Class.forName(root.getClassName()), root.getPrimaryKey());
		}
		catch (ClassNotFoundException e)
		{
			throw new ReplicationException("Unknown replicated class", e);
		}
		// If tryLock fails within its 1000 limit, LockedObjectException is thrown instead of
		// returning.
		boolean locked = ObjectLock.getInstance().tryLock(lockedObject, 1000);
		SyncObject syncObject = null;
		if (locked)
		{
			// Iterates the unsorted map, so when several addons answer, the pick depends on
			// HashMap order; null is returned if none answers.
			for (ReplicationAddon addon : addons.values())
			{
				SyncObject so = addon.getSyncObject(root, sysIdent);
				if (so != null)
				{
					syncObject = so;
					break;
				}
			}
			return syncObject;
		}
		throw new LockedObjectException("Unable to akquire lock for SyncRootObject: " + root.getClassName() + ";" + root.getPrimaryKey());
	}

	protected Object rebuildDataObject(String addonName, Object object) throws ReplicationException
	{
		Object data = null;
		ReplicationAddon addon = addons.get(addonName);
		data = addon.rebuildDataObject(object);
		// Rebuilt objects that implement InitializedObject get initialized() called before they
		// are returned.
		if (data instanceof InitializedObject)
		{
			((InitializedObject)data).initialized();
		}
		return data;
	}

	protected Object serializeDataObject(String addonName, Object object) throws ReplicationException
	{
		ReplicationAddon addon = addons.get(addonName);
		return addon.serializeDataObject(object);
	}
	
	public Object getDataObject(SyncObject so, SystemIdentifier sysIdent) throws ReplicationException
	{
		ReplicationAddon addon = addons.get(so.getAddonName());
		return addon.getDataObject(so);
	}

	public EntityManager getEntitymanager()
	{
		return entitymanager;
	}

	/**
	 * Runs in its own transaction. On PersistenceException it rolls back and rethrows the original
	 * exception, and the thread leaves replicationThreads in every case.
	 */
	public void store(Object object) throws ReplicationException, PersistenceException
	{
		replicationThreads.add(Thread.currentThread());
		EntityManager em = getEntitymanager();
		try
		{
			em.startTransaction();
			em.store(object, Integer.MAX_VALUE);
			em.closeTransaction();
		}
		catch (PersistenceException ex)
		{
			em.rollbackTransaction();
			throw ex;
		}
		finally
		{
			replicationThreads.remove(Thread.currentThread());
		}
	}

	public void syncRootFinished(SyncRootObject root) throws ReplicationException
	{
		// Releases every lock the current thread holds, including those from getSyncObject and
		// ReplicationClient's root lock; the root argument is not used.
		ObjectLock.getInstance().unlockAllCurrentThread();
	}

	public Comparator<ReplicationAddon> getAddonComparator()
	{
		return addonComparator;
	}

	public void setAddonComparator(Comparator<ReplicationAddon> addonComparator)
	{
		this.addonComparator = addonComparator;
	}

	/**
	 * Opens a transaction around the addon call. A ReplicationException from the addon rolls it
	 * back and is rethrown, while a PersistenceException from start, rollback or close is wrapped.
	 */
	protected void createDummyIfAllowed(SyncObject rchild) throws ReplicationException
	{
		try
		{
			ReplicationAddon addon = addons.get(rchild.getAddonName());
			replicationThreads.add(Thread.currentThread());
			EntityManager em = getEntitymanager();
			em.startTransaction();
			try
			{
				addon.createDummyIfAllowed(rchild);
			}
			catch (ReplicationException ex)
			{
				em.rollbackTransaction();
				throw ex;
			}
			em.closeTransaction();
		}
		catch (PersistenceException ex)
		{
			throw new ReplicationException("Unable to create dummy", ex);
		}
		finally
		{
			replicationThreads.remove(Thread.currentThread());
		}
	}
}
