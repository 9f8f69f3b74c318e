/*
 * Callbacks around an entity's insert, update, rebuild and delete, each with a before and an after
 * hook that receive an EntityEvent.
 */
package de.bramezo.opa;

public interface EntityListener
{

    void beforeInsert(EntityEvent event);

    void afterInsert(EntityEvent event);

    void beforeUpdate(EntityEvent event);

    void afterUpdate(EntityEvent event);

    void afterRebuild(EntityEvent event);

    void beforeRebuild(EntityEvent event);

    void afterDelete(EntityEvent event);

    void beforeDelete(EntityEvent event);
}
