/*
 * Carries a source, the value before and after a change, and one of three Type kinds, all fixed at
 * construction.
 */
package de.bramezo.util;

import java.util.EventObject;

/**
 * Tells an AttributeChangeListener that a value of its source changed, and how.
 */
public class AttributeChangeEvent extends EventObject
{
    /**
     * The kind of change; the constructor does not check it, so null is kept as given.
     */
    public enum Type
    {
        TEMPORARY_CHANGE, APPLY, RESET
    }

    private Object oldValue;
    private Object newValue;
    private Type type;

    public AttributeChangeEvent(Object source, Object oldValue, Object newValue, Type type)
    {
        super(source);
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.type = type;
    }

    public Object getOldValue()
    {
        return oldValue;
    }

    public Object getNewValue()
    {
        return newValue;
    }

    public Type getType()
    {
        return type;
    }
}
