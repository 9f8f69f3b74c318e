/*
 * Called after each validation; ValidationTest counts one call per plausibility check.
 */
package de.bramezo.validation;

import java.util.EventListener;

public interface ValidationListener extends EventListener
{
    void validationPerformed(ValidationEvent evt);
}
