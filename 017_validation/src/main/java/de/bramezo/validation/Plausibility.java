package de.bramezo.validation;

public interface Plausibility
{
    ValidationResult validate();

    ValidationResult getResult();

    Object getContext();

    /**
     * Detaches this plausibility from all of its objects.
     */
    void remove();
}
