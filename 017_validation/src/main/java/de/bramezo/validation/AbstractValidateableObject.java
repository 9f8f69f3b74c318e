/*
 * Holds a pending value and the last applied value, and reruns its registered plausibilities
 * whenever the pending value changes. Attribute listeners hear of temporary changes, applies and
 * resets. After each check a plausibility calls plausibilityChecked, which goes out as a
 * ValidationEvent to the validation listeners. The plausibility and listener lists are created on
 * first add and are transient, as is baseType. After deserialization they are null, baseType stays
 * null, and the lists come back on the next add.
 */
package de.bramezo.validation;

import de.bramezo.util.AttributeChangeEvent;
import de.bramezo.util.AttributeChangeListener;
import de.bramezo.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractValidateableObject<T> implements ValidateableObject<T>, Serializable
{
    static final long serialVersionUID = 99;

    protected transient Class<?> baseType;

    //The current, possibly not yet applied value
    private T value;

    //The last applied value
    private T storedValue;

    /**
     * Null until the first addPlausibility, and getPlausibilities then returns null, which
     * ValidationUtilities skips.
     */
    private transient List<Plausibility> plausis;

    private transient List<ValidationListener> validationListener;

    private transient List<AttributeChangeListener> attributeListener;

    public AbstractValidateableObject(Class<?> baseType)
    {
        this.baseType = baseType;
    }

    @Override
    public boolean isChanged()
    {
        // Compares the pending value with the stored one, so a value set and then set back counts
        // as unchanged.
        return !Utilities.equals(value, storedValue);
    }

    @Override
    public void addPlausibility(Plausibility plausi)
    {
        if (plausis == null)
        {
            plausis = new ArrayList<Plausibility>();
        }
        plausis.add(plausi);
    }

    @Override
    public void removePlausibility(Plausibility plausi)
    {
        // With complete set to true the plausibility's own remove() runs. For AbstractPlausibility
        // that detaches it from every object it is bound to, not only this one.
        removePlausibility(plausi, true);
    }

    @Override
    public void removePlausibility(Plausibility plausi, boolean complete)
    {
        // If no plausibility was ever added here, the call does nothing, even with complete set to
        // true.
        if (plausis != null)
        {
            if (complete)
            {
                plausi.remove();
            }
            else
            {
                plausis.remove(plausi);
            }
        }
    }

    @Override
    public void setValue(T value)
    {
        setValue(value, true);
    }

    @Override
    public void setValue(T value, boolean fireEvents)
    {
        // Null to null and equal values are ignored. For example, with current "a", setting
        // another String "a" gives equals true, so there is no validation and no event. Null
        // replacing a non-null value does count.
        if ((value == null && this.value != null) || (value != null && !value.equals(this.value)))
        {
            T old = this.value;
            this.value = value;
            // Validation runs before the event, so attribute listeners already see the updated
            // plausibility results.
            validate();
            if (fireEvents)
            {
                AttributeChangeEvent evt = new AttributeChangeEvent(this, old, value, AttributeChangeEvent.Type.TEMPORARY_CHANGE);
                fireAttributeEvent(evt);
            }
        }
    }

    @Override
    public void apply(boolean fireEvents)
    {
        // Compares by identity, unlike setValue. An equal but distinct instance still fires APPLY.
        // There is no revalidation because the pending value is unchanged.
        if (storedValue != value)
        {
            AttributeChangeEvent evt = new AttributeChangeEvent(this, storedValue, value, AttributeChangeEvent.Type.APPLY);
            storedValue = value;
            if (fireEvents)
            {
                fireAttributeEvent(evt);
            }
        }
    }

    @Override
    public void reset()
    {
        if (storedValue != value)
        {
            // The event's old value is the pending one and its new value is the stored one. RESET
            // is fired whenever the values differ, because there is no fireEvents switch here.
            AttributeChangeEvent evt = new AttributeChangeEvent(this, value, storedValue, AttributeChangeEvent.Type.RESET);
            value = storedValue;
            validate();
            fireAttributeEvent(evt);
        }
    }

    @Override
    public Class<?> getBaseType()
    {
        return baseType;
    }

    @Override
    public T getValue()
    {
        return value;
    }

    @Override
    public T getStoredValue()
    {
        return storedValue;
    }

    @Override
    public void plausibilityChecked()
    {
        ValidationEvent evt = new ValidationEvent(this);
        fireValidationEvent(evt);
    }

    private void fireValidationEvent(ValidationEvent evt)
    {
        if (validationListener == null)
        {
            return;
        }
        for (ValidationListener lis : validationListener)
        {
            lis.validationPerformed(evt);
        }
    }

    private void fireAttributeEvent(AttributeChangeEvent evt)
    {
        if (attributeListener == null)
        {
            return;
        }
        for (AttributeChangeListener lis : attributeListener)
        {
            lis.attributeChanged(evt);
        }
    }

    @Override
    public void addAttributeChangedListener(AttributeChangeListener lis)
    {
        if (attributeListener == null)
        {
            attributeListener = new ArrayList<AttributeChangeListener>();
        }
        attributeListener.add(lis);
    }

    @Override
    public void removeAttributeChangedListener(AttributeChangeListener lis)
    {
        if (attributeListener != null)
        {
            attributeListener.remove(lis);
        }
    }

    @Override
    public void addValidationListener(ValidationListener lis)
    {
        if (validationListener == null)
        {
            validationListener = new ArrayList<ValidationListener>();
        }
        validationListener.add(lis);
    }

    @Override
    public void removeValidationListener(ValidationListener lis)
    {
        if (validationListener != null)
        {
            validationListener.remove(lis);
        }
    }

    @Override
    public boolean isNull()
    {
        return value == null;
    }

    @Override
    public boolean isNotNull()
    {
        return value != null;
    }

    @Override
    public ValidationResult getMostImportantValidationResult()
    {
        return ValidationUtilities.getMostImportantValidationResult(this);
    }

    @Override
    public List<Plausibility> getPlausibilities()
    {
        return plausis;
    }

    private void validate()
    {
        if (plausis == null)
        {
            return;
        }
        // Each plausibility then calls back plausibilityChecked on all of its objects, so
        // listeners get one ValidationEvent per plausibility run.
        for (Plausibility plausi : plausis)
        {
            plausi.validate();
        }
    }
    
    @Override
    public String toString()
    {
        return "ValidateableObject: " + value;
    }
}
