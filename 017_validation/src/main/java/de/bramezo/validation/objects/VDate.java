/*
 * Holds a Date as a validateable value and attaches an InvalidDatePlausibility when constructed.
 * That plausibility reports an error while its invalid flag is true and OK otherwise. The flag is
 * set from outside through setInvalid, which revalidates at once. The new plausibility is not kept
 * in a field.
 */
package de.bramezo.validation.objects;

import de.bramezo.validation.AbstractPlausibility;
import de.bramezo.validation.AbstractValidateableObject;
import de.bramezo.validation.Localize;

import java.util.Date;

public class VDate extends AbstractValidateableObject<Date>
{
	public VDate()
	{
		super(Date.class);
		new InvalidDatePlausibility(this);
	}
	
	public class InvalidDatePlausibility extends AbstractPlausibility
	{
		private boolean invalid;

		public InvalidDatePlausibility(VDate date)
		{
			super(date);
			setErrorMessage(Localize.getString("date.invalid.text"));
			validate();
		}

		@Override
		protected void doValidate()
		{
			if(invalid)
			{
				setError();
			}
			else
			{
				setOk();
			}
		}

		public void setInvalid(boolean b)
		{
			this.invalid = b;
			validate();
		}
		
		@Override
		public void remove()
		{
		}
	}
}
