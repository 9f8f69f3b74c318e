/*
 * Fills the collector lists by reflectively scanning this container's non-transient, non-static
 * fields through RCPValidationUtilities, instead of relying on explicit registration.
 */
package de.bramezo.validation.rcp;

import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.ValidateableObject;

public abstract class RCPAbstractValidateableObjectContainer extends AbstractValidateableObjectContainer
{
    @Override
    public java.util.List<de.bramezo.validation.ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean recursive)
    {
        // Passing null means no containers are filtered out.
        return RCPValidationUtilities.getValidateableObjectContainers(this, recursive, null);
    }

    @Override
    public java.util.List<ValidateableObject<?>> getValidateableObjectsForCollector()
    {
        // With recursion on, the returned list may contain null entries for unset fields.
        return RCPValidationUtilities.getValidateableObjects(this, true);
    }
}
