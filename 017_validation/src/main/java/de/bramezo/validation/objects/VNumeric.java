package de.bramezo.validation.objects;

import de.bramezo.validation.AbstractValidateableObject;

public abstract class VNumeric<T extends Number> extends AbstractValidateableObject<T>
{
	private T minValue;
	private T maxValue;
	
	/**
	 * Constructs a new Numeric validateableObject.
	 * @param type
	 * @param min
	 * @param max
	 */
	public VNumeric(Class<T> type, T min, T max)
	{
		super(type);
		minValue = min;
		maxValue = max;
	}
	
	/**
	 * Constructs a new Numeric validateableObject.
	 * @param type
	 * @param initial
	 * @param min
	 * @param max
	 */
	public VNumeric(Class<T> type, T initial, T min, T max)
	{
		super(type);
		minValue = min;
		maxValue = max;
		// The bounds are assigned first because the overridden setValue reads them.
		setValue(initial, false);
		apply(false);
	}
	
	@Override
	public void setValue(T value, boolean fireEvents)
	{
		// Null skips the range check. Both bounds are inclusive and compared as doubles: with min
		// 0 and max 10, 10 is accepted and 11 throws.
		if((value != null) && ((value.doubleValue() < getMinValue().doubleValue()) || (value.doubleValue() > getMaxValue().doubleValue())))
		{
			throw new IllegalArgumentException("Value is not in Range "+minValue+"-"+maxValue+": "+value);
		}
		super.setValue(value, fireEvents);
	}

	public T getMinValue()
	{
		return minValue;
	}

	/**
	 * Changing a bound does not recheck the current value.
	 */
	public void setMinValue(T minValue)
	{
		this.minValue = minValue;
	}

	public T getMaxValue()
	{
		return maxValue;
	}

	public void setMaxValue(T maxValue)
	{
		this.maxValue = maxValue;
	}
}
