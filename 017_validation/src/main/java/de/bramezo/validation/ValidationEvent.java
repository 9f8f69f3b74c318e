/*
 * Carries only its source, the object whose plausibility just ran.
 */
package de.bramezo.validation;

import java.util.EventObject;

public class ValidationEvent extends EventObject
{
    public ValidationEvent(Object source)
    {
        super(source);
    }
}
