/*
 * Serializable description of one replicated object: its addon, class name and primary key, two
 * version counters, and child SyncObjects forming the tree that ReplicationClient walks. Identity
 * is class name plus primary key, so versions and addon have no effect on indexOf matching.
 * Instances are mutable, and the child list is handed out live.
 */
package de.bramezo.replication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SyncObject implements Serializable
{
	private Object primaryKey;
	private String className;
	/**
	 * ReplicationClient treats unequal serverVersion and localVersion as a local change since the
	 * last sync.
	 */
	private long serverVersion;
	private long localVersion;

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	private List<SyncObject> subobjects = new ArrayList<SyncObject>();

	private String addonName;

	public SyncObject(String addonName, String className, Object primaryKey, long serverVersion, long localVersion)
	{
		this.className = className;
		this.primaryKey = primaryKey;
		this.serverVersion = serverVersion;
		this.localVersion = localVersion;
		this.addonName = addonName;
	}
	
	/**
	 * Equals if class and primary keys are equal
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj instanceof SyncObject)
		{
			SyncObject value = (SyncObject) obj;
			// Versions and addon are ignored. hashCode uses only the primary key, which stays
			// consistent with this.
			return value.primaryKey.equals(primaryKey) && className.equals(value.className);
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		return primaryKey.hashCode();
	}

	public void addSubObject(SyncObject sobj)
	{
		subobjects.add(sobj);
	}

	public List<SyncObject> getSubobjects()
	{
		// Returns the internal list, so a caller that adds to it changes this object's tree.
		return subobjects;
	}

	public Object getPrimaryKey()
	{
		return primaryKey;
	}

	public void setPrimaryKey(Object primaryKey)
	{
		this.primaryKey = primaryKey;
	}

	public long getServerVersion()
	{
		return serverVersion;
	}

	public void setServerVersion(long serverVersion)
	{
		this.serverVersion = serverVersion;
	}

	public long getLocalVersion()
	{
		return localVersion;
	}

	public void setLocalVersion(long localVersion)
	{
		this.localVersion = localVersion;
	}

	public String getAddonName()
	{
		return addonName;
	}

	@Override
	public String toString()
	{
		return getClass().getName() + "type=" + getClassName() + "; pk=" + getPrimaryKey() + "; addon=" + getAddonName();
	}
}
