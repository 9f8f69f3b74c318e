/*
 * Version record kept for each replicated entity, identified by its class and primary key string
 * and also by its own GUID. It holds a local version, a server version that starts at NO_VERSION,
 * a modification time, and a random replication version. The replication version is drawn when the
 * record is created and drawn again on each change.
 */
package de.bramezo.replication;

import de.bramezo.util.GUID;
import de.bramezo.util.IModifiable;

import java.sql.Timestamp;
import java.util.Random;

public class Replicateable implements IModifiable
{
	/**
	 * One generator is shared by all records, seeded from the clock and the amount of free memory.
	 */
	private static final Random random = new Random(System.nanoTime() - Runtime.getRuntime().freeMemory());
	
	static final long NO_VERSION = -1L;
	
	private GUID id;
	private long localVersion;
	private long serverVersion;
	private Timestamp modificationTime;
	private long replicationVersion;
	
	private Class<?> type;
	private String primaryKey;
	
	/**
	 * Sets the defaults the public constructor relies on: a new GUID, local version 0 and server
	 * version NO_VERSION.
	 */
	@SuppressWarnings("unused")
	private Replicateable()
	{
		id = new GUID();
		localVersion = 0;
		serverVersion = NO_VERSION;
	}
	
	public Replicateable(Class<?> clazz, String primaryKey)
	{
		this();
		type = clazz;
		this.primaryKey =primaryKey;
		newReplicationVersion();
	}

	public long getReplicationVersion()
	{
		return replicationVersion;
	}

	public void setReplicationVersion(long version)
	{
		replicationVersion = version;
	}
	
	/**
	 * Assigns a new random replication version.
	 */
	public void newReplicationVersion()
	{
		// The multiplication wraps on overflow, so the result can be any long value, including 0
		// whenever nextInt returns 0.
		replicationVersion = random.nextLong() * random.nextInt();
	}

	public long getLocalVersion()
	{
		return localVersion;
	}

	public long getServerVersion()
	{
		return serverVersion;
	}
	
	public void setLocalVersion(long localVersion)
	{
		this.localVersion = localVersion;
	}
	
	public void setServerVersion(long serverVersion)
	{
		this.serverVersion = serverVersion;
	}
	
	public Timestamp getModificationTime()
	{
		return modificationTime;
	}

	public void setModificationTime(Timestamp modificationTime)
	{
		this.modificationTime = modificationTime;
	}

	public Class<?> getType()
	{
		return type;
	}

	public void setType(Class<?> type)
	{
		this.type = type;
	}

	public String getPrimaryKey()
	{
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey)
	{
		this.primaryKey = primaryKey;
	}

	public GUID getId()
	{
		return id;
	}

	
	
}
