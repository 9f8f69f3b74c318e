package de.bramezo.validation.plausibilities;

import de.bramezo.validation.AbstractPlausibility;
import de.bramezo.validation.ValidateableObject;

/**
 * Not null plausibility class. Checks if the value of the passed ValidateableObject is not null.
 */
public class NotNullPlausibility extends AbstractPlausibility
{

	protected NotNullPlausibility()
	{
		super();
	}

	public NotNullPlausibility(ValidateableObject vobj, String errorText)
	{
		super(vobj);
		setErrorMessage(errorText);
		validate();
	}

	@Override
	public void doValidate()
	{
		// One null among the objects is enough to set the error. This method never calls setOk
		// itself.
		for (ValidateableObject<?> vobj : getVobjects())
		{
			if (vobj.isNull())
			{
				setError();
			}
		}
	}
}
