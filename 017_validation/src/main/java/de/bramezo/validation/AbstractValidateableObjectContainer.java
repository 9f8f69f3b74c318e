/*
 * Base container that owns a deleted flag, held as a VBoolean validateable object, and a
 * modification timestamp. It resolves its objects and sub containers lazily through a
 * ValidateableCollector rooted at itself. Subclasses list their own objects and sub containers
 * through the CollectorHelper methods, while the base contributes only the deleted flag and no sub
 * containers. Structure changes go to ValidateableObjectListeners through
 * fireValidateableObjectContainerChanged, and the collector is one of those listeners, dropping
 * its cached lists on each event.
 */
package de.bramezo.validation;

import de.bramezo.util.IDeleteable;
import de.bramezo.util.IModifiable;
import de.bramezo.validation.objects.VBoolean;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This abstract class is an implementation of the ValidateableObjectContainer.<br>
 * It implements the modificationTime and deleted logic as convenience methods so
 * that a subclass does not have to implement this over and over again.
 */
public abstract class AbstractValidateableObjectContainer implements ValidateableObjectContainer, IDeleteable, IModifiable,
        ValidateableCollector.CollectorHelper, Serializable
{
    private static final long serialVersionUID = -1936943020194700539L;

    /**
     * Transient, so after deserialization it is null and is rebuilt by the next
     * getValidateableObjects or getValidateableObjectContainers call.
     */
    protected transient ValidateableCollector collector;

    /**
     * Also transient: firing returns early while it is null, and the next add recreates it.
     */
    private transient List<ValidateableObjectListener> listeners;

    private VBoolean deleted;

    private Timestamp modificationTime;

    public static interface Properties
    {
        public static String DELETED = "deleted";
        public static String MODIFICATIONTIME = "modificationTime";
    }

    public AbstractValidateableObjectContainer()
    {
        super();
        listeners = new ArrayList<ValidateableObjectListener>();
        deleted = new VBoolean(false);
        modificationTime = new Timestamp(System.currentTimeMillis());
    }

    /**
     * Passing both containers reports a replacement. The adapter then unsubscribes from the old
     * one and subscribes to the new one.
     */
    protected void fireValidateableObjectContainerChanged(ValidateableObjectContainer oldObject, ValidateableObjectContainer newObject)
    {
        if (listeners == null)
        {
            return;
        }
        ValidateableObjectContainerEvent evt = new ValidateableObjectContainerEvent(this, oldObject, newObject);
        for (ValidateableObjectListener lis : listeners)
        {
            lis.validateableObjectContainerChanged(evt);
        }
    }

    @Override
    public List<ValidateableObject<?>> getValidateableObjectsForCollector()
    {
        // A fresh mutable list is needed each call because the collector appends sub container
        // objects to it and removes nulls from it. Overrides must return a mutable list too.
        List<ValidateableObject<?>> list = new ArrayList<ValidateableObject<?>>();
        list.add(deleted);
        return list;
    }

    @Override
    public List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean recursive)
    {
        return new ArrayList<ValidateableObjectContainer>();
    }

    public void addDefaultPlausibilities()
    {
        // In this base class it only removes plausibilities whose context equals null; those with
        // a context set are kept.
        ValidationUtilities.removeAllPlausibilities(this, null);
    }

    protected void initCollector()
    {
        // The field is assigned before the add call. The add calls back
        // getValidateableObjectContainers(true), which would otherwise still see null and re-enter
        // initCollector without end.
        collector = new ValidateableCollector();
        collector.addValidateableObjectContainer(this);
    }

    /**
     * This method returns the ValidateableObjects of this container together
     * with those of its direct sub containers.
     */
    @Override
    public List<ValidateableObject<?>> getValidateableObjects()
    {
        if (collector == null)
        {
            initCollector();
        }
        return collector.getValidateableObjects();
    }

    /**
     * This method returns all contained sub containers. If you set the recursive
     * parameter to true, you also get all sub containers of the containers,
     * too.
     */
    @Override
    public List<ValidateableObjectContainer> getValidateableObjectContainers(boolean recursive)
    {
        if (collector == null)
        {
            initCollector();
        }
        return collector.getValidateableObjectContainers(recursive);
    }

    @Override
    public void addValidateableObjectListener(ValidateableObjectListener listener)
    {
        if (listeners == null)
        {
            listeners = new ArrayList<ValidateableObjectListener>();
        }
        listeners.add(listener);
    }

    @Override
    public void removeValidateableObjectListener(ValidateableObjectListener listener)
    {
        if (listeners != null)
        {
            listeners.remove(listener);
        }
    }

    public boolean isDeleted()
    {
        return deleted.isTrue();
    }

    public void setDeleted(boolean deleted)
    {
        // Goes through the flag object's setValue rather than a plain field.
        this.deleted.setValue(deleted);
    }

    public Timestamp getModificationTime()
    {
        return modificationTime;
    }

    public void setModificationTime(Date modificationTime)
    {
        // Keeps the millisecond time. A null Date throws NullPointerException at getTime.
        setModificationTime(new Timestamp(modificationTime.getTime()));
    }

    public void setModificationTime(Timestamp modificationTime)
    {
        this.modificationTime = modificationTime;
    }

    public VBoolean getDeleted()
    {
        return deleted;
    }
}
