package de.bramezo.validation.plausibilities;

import de.bramezo.validation.AbstractPlausibility;
import de.bramezo.validation.ValidateableObject;

/**
 * Minimum length plausibility. It checks if the concatenated values of the passed
 * {@link ValidateableObject}s have a minimal length.
 */
public class MinLengthPlausibility extends AbstractPlausibility
{

	private int minLength;

	protected MinLengthPlausibility()
	{
		super();
	}

	public MinLengthPlausibility(ValidateableObject<?> vobj, int minLength, String message)
	{
		this(vobj, minLength, message, true);
	}

	/**
	 * Passing validate=false postpones the first check to the caller.
	 */
	public MinLengthPlausibility(ValidateableObject<?> vobj, int minLength, String message, boolean validate)
	{
		super(vobj);
		setErrorMessage(message);
		this.minLength = minLength;
		if (validate)
		{
			validate();
		}
	}

	@Override
	public void doValidate()
	{
		// The values are concatenated in order. Any null object sets the error whatever the other
		// lengths are.
		String str = "";
		for (ValidateableObject<?> vobj : getVobjects())
		{
			if (vobj.isNotNull())
			{
				str += vobj.getValue();
			}
			else
			{
				setError();
			}
		}
		if (str.length() < minLength)
		{
			setError();
		}
	}

	/**
	 * Returns the minimal length.
	 * 
	 * @return minimal length
	 */
	public int getMinLength()
	{
		return minLength;
	}

	/**
	 * Sets the minimal length.
	 * 
	 * @param minLength
	 */
	public void setMinLength(int minLength)
	{
		this.minLength = minLength;
	}

}
