package de.bramezo.replication;

import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;

import java.util.List;

public class Utilities
{
	private static final Log LOG = Log.getLogger(Utilities.class);

	/**
	 * Uses only the first primary key value.
	 */
	public static final Replicateable getReplicateable(EntityManager em, Object obj) throws PersistenceException
	{
		Object pk = em.getPrimaryKey(obj)[0];
		Class<?> type = obj.getClass();
		return getReplicateable(em, type, pk.toString());
	}

	public static final Replicateable getReplicateable(EntityManager em, Class<?> type, String primaryKey) throws PersistenceException
	{
		// quotes are doubled so the key cannot break out of the SQL literal
		String escapedKey = primaryKey == null ? null : primaryKey.replace("'", "''");
		List<Replicateable> list = em.getByConditionAsList(Replicateable.class, "type='" + type.getName() + "' AND primaryKey='" + escapedKey + "'", "id", 1, 0);
		Replicateable rep = null;
		if (list.size() > 0)
		{
			rep = list.get(0);
		}
		// No record yet. A new, unsaved Replicateable is returned, and the caller stores it.
		if (rep == null)
		{
			rep = new Replicateable(type, primaryKey);
		}
		return rep;
	}

	/**
	 * Gives object's Replicateable a new replication version, so its root compares as changed on the
	 * next pass.
	 */
	public static void markAndStore(Object object) throws PersistenceException
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		Replicateable rep = Utilities.getReplicateable(em, object);
		rep.newReplicationVersion();
		em.store(rep);
	}
}
