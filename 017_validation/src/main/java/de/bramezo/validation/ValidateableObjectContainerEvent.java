/*
 * Describes a sub container change in a container. A non-null new container means one was added, a
 * non-null old container means one was removed, and both together mean a replacement. A null in
 * either position reads as no change on that side.
 */
package de.bramezo.validation;

import java.util.EventObject;

public class ValidateableObjectContainerEvent extends EventObject
{
    private ValidateableObjectContainer newContainer;
    private ValidateableObjectContainer oldContainer;
    
    public ValidateableObjectContainerEvent(Object source, ValidateableObjectContainer oldContainer, ValidateableObjectContainer newContainer)
    {
        super(source);
        this.newContainer = newContainer;
        this.oldContainer = oldContainer;
    }

    public boolean isContainerAdded()
    {
        return newContainer != null;
    }
    
    public boolean isContainerRemoved()
    {
        return oldContainer != null;
    }

    public ValidateableObjectContainer getNewContainer()
    {
        return newContainer;
    }
    
    public ValidateableObjectContainer getOldContainer()
    {
        return oldContainer;
    }
}
