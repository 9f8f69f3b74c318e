/*
 * Describes a change of a validateable object. A non-null new object means added, a non-null old
 * object means removed, and both can hold at once. Only these flags are exposed.
 */
package de.bramezo.validation;

import java.util.EventObject;

public class ValidateableObjectEvent extends EventObject
{
    private ValidateableObject<?> newObject;
    private ValidateableObject<?> oldObject;
    
    public ValidateableObjectEvent(Object source, ValidateableObject<?> oldObject, ValidateableObject<?> newObject)
    {
        super(source);
        this.newObject = newObject;
        this.oldObject = oldObject;
    }

    public boolean isAdded()
    {
        return newObject != null;
    }
    
    public boolean isRemoved()
    {
        return oldObject != null;
    }
}
