/*
 * Reports an error when a non-empty VString value has characters that String.trim strips at either
 * end, found by comparing the length before and after trimming. For example, " ab" gives 3 against
 * 2.
 */
package de.bramezo.validation.plausibilities;

import de.bramezo.validation.AbstractPlausibility;
import de.bramezo.validation.objects.VString;

public class TrimPlausibility extends AbstractPlausibility
{
	private VString string;

	protected TrimPlausibility()
	{
		super();
	}

	public TrimPlausibility(VString vobj, String message)
	{
		super(vobj);
		string = vobj;
		setErrorMessage(message);
		validate();
	}

	@Override
	public void doValidate()
	{
		if (string.isNotEmpty() && (string.getValue().length() != string.getValue().trim().length()))
		{
			setError();
		}
	}

}
