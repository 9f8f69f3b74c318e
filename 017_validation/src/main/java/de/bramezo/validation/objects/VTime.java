/*
 * Holds a Time as a validateable value and attaches an InvalidTimePlausibility when constructed.
 * That plausibility reports an error while its invalid flag is true and OK otherwise. The flag is
 * set from outside through setInvalid, which revalidates immediately. The new plausibility is not
 * kept in a field.
 */
package de.bramezo.validation.objects;

import de.bramezo.util.Time;
import de.bramezo.validation.AbstractPlausibility;
import de.bramezo.validation.AbstractValidateableObject;
import de.bramezo.validation.Localize;

/**
 * A Time object.
 *
 */
public class VTime extends AbstractValidateableObject<Time>
{
	public VTime()
	{
		super(Time.class);
		new InvalidTimePlausibility(this);
	}
	
	public class InvalidTimePlausibility extends AbstractPlausibility
	{
		private boolean invalid;

		public InvalidTimePlausibility(VTime time)
		{
			super(time);
			setErrorMessage(Localize.getString("time.invalid.text"));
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
