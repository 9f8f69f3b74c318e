/*
 * Reacts to entity manager events. Before an insert or an update, any IModifiable entity gets its
 * modification time set to now. After a rebuild, any InitializedObject has initialized() called.
 * The other hooks do nothing.
 */
package de.bramezo.solar.app;

import de.bramezo.opa.EntityEvent;
import de.bramezo.opa.EntityListener;
import de.bramezo.util.IModifiable;
import de.bramezo.util.InitializedObject;

import java.sql.Timestamp;

public class PersistenceListener implements EntityListener
{

	@Override
	public void afterRebuild(EntityEvent evt)
	{
		Object obj = evt.getEntity();
		if (obj instanceof InitializedObject)
		{
			((InitializedObject)obj).initialized();
		}
	}

	@Override
	public void beforeRebuild(EntityEvent evt)
	{
		
	}

	@Override
	public void afterInsert(EntityEvent evt)
	{
	}

	@Override
	public void beforeInsert(EntityEvent evt)
	{
		if (evt.getEntity() instanceof IModifiable)
		{
			IModifiable mod = (IModifiable) evt.getEntity();
			// The value is the wall-clock time in milliseconds. Because both insert and update set
			// it, a new entity also starts with this stamp.
			mod.setModificationTime(new Timestamp(System.currentTimeMillis()));
		}
	}

	@Override
	public void afterUpdate(EntityEvent evt)
	{
	}

	@Override
	public void beforeUpdate(EntityEvent evt)
	{
		if (evt.getEntity() instanceof IModifiable)
		{
			IModifiable mod = (IModifiable) evt.getEntity();
			mod.setModificationTime(new Timestamp(System.currentTimeMillis()));
		}
	}

	@Override
	public void afterDelete(EntityEvent evt)
	{
	}

	@Override
	public void beforeDelete(EntityEvent evt)
	{
	}

}
