/*
 * Receives one kind of event for a changed object and another for a changed container.
 */
package de.bramezo.validation;

import java.util.EventListener;

public interface ValidateableObjectListener extends EventListener
{
    void validateableObjectChanged(ValidateableObjectEvent evt);

    void validateableObjectContainerChanged(ValidateableObjectContainerEvent evt);
}
