/*
 * Contract for a typed value that keeps a working value apart from a stored one. As ValidationTest
 * shows, setValue makes isChanged true, reset brings back the stored value and apply stores the
 * working value, each sending an attribute change event. Attached plausibilities check the value,
 * and validation listeners hear of each check.
 */
package de.bramezo.validation;

import de.bramezo.util.AttributeChangeListener;

import java.util.List;

/**
 * A value with a working and a stored state, checked by plausibilities.
 */
public interface ValidateableObject<T>
{
    boolean isChanged();

    void addPlausibility(Plausibility plausi);

    void removePlausibility(Plausibility plausi);

    void removePlausibility(Plausibility plausi, boolean complete);

    void setValue(T value);

    void setValue(T value, boolean fireEvents);

    void apply(boolean fireEvents);

    void reset();

    Class<?> getBaseType();

    T getValue();

    T getStoredValue();

    void plausibilityChecked();

    void addAttributeChangedListener(AttributeChangeListener lis);

    void removeAttributeChangedListener(AttributeChangeListener lis);

    void addValidationListener(ValidationListener lis);

    void removeValidationListener(ValidationListener lis);

    boolean isNull();

    boolean isNotNull();

    /**
     * The highest-ranked type wins; among equal types, the plausibility added first counts.
     */
    ValidationResult getMostImportantValidationResult();

    /**
     * May return null when no plausibility was added.
     */
    List<Plausibility> getPlausibilities();
}
