/*
 * Gives access to a container's validateable objects and sub containers, optionally recursively,
 * and registers listeners for their changes.
 */
package de.bramezo.validation;

import java.util.List;

public interface ValidateableObjectContainer
{
    List<ValidateableObject<?>> getValidateableObjects();

    List<ValidateableObjectContainer> getValidateableObjectContainers(boolean recursive);

    void addValidateableObjectListener(ValidateableObjectListener listener);

    void removeValidateableObjectListener(ValidateableObjectListener listener);
}
