package de.bramezo.opa;

import java.util.EventObject;

/**
 * The source is the EntityManager, the entity the object stored or rebuilt.
 */
public class EntityEvent extends EventObject
{
    private Object entity;

    public EntityEvent(EntityManager source, Object entity)
    {
        super(source);
        this.entity = entity;
    }

    public Object getEntity()
    {
        return entity;
    }
}
