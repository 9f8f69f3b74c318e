/*
 * Checks one VDate against a reference date by comparing whole day numbers. When the chosen
 * relation fails, it sets the result to the configured result type with the shared message. A
 * fixed Date reference is wrapped in a private VDate and applied. A VDate reference is passed to
 * the base constructor together with date. Each public constructor validates once, after all
 * fields are set.
 */
package de.bramezo.validation.plausibilities;

import de.bramezo.validation.AbstractPlausibility;
import de.bramezo.validation.ValidationResult;
import de.bramezo.validation.objects.VDate;

import java.util.Date;

public class DateVsDatePlausibility extends AbstractPlausibility
{
	public enum Type
	{
		AFTER, BEFORE, EQUAL, AFTER_EQUAL, BEFORE_EQUAL
	};
	private VDate date;
	private VDate refDate;
	private Type type;
	private boolean nullOK;
	private ValidationResult.ValidationResultType resultType;
	
	protected DateVsDatePlausibility()
	{
		super();
	}
	
	public DateVsDatePlausibility(VDate date, Date refDate, Type type, String message)
	{
		this(date, refDate, type, false, message, ValidationResult.ValidationResultType.ERROR);
	}

	public DateVsDatePlausibility(VDate date, Date refDate, Type type, boolean nullOK, String message)
	{
		this(date, refDate, type, nullOK, message, ValidationResult.ValidationResultType.ERROR);
	}
	
	public DateVsDatePlausibility(VDate date, Date refDate, Type type, boolean nullOK, String message, ValidationResult.ValidationResultType resultType)
	{
		super(date);
		this.type = type;
		this.date = date;
		VDate rd = new VDate();
		rd.setValue(refDate);
		rd.apply(false);
		this.refDate = rd;
		this.nullOK = nullOK;
		this.resultType = resultType;
		setErrorMessage(message);
		setWarningMessage(message);
		setInfoMessage(message);
		setFatalMessage(message);
		validate();
	}

	public DateVsDatePlausibility(VDate date, VDate refDate, Type type, boolean nullOK, String message, ValidationResult.ValidationResultType resultType)
	{
		super(date, refDate);
		this.type = type;
		this.date = date;
		this.refDate = refDate;
		this.nullOK = nullOK;
		this.resultType = resultType;
		setErrorMessage(message);
		setWarningMessage(message);
		setInfoMessage(message);
		setFatalMessage(message);
		validate();
	}

	@Override
	public void doValidate()
	{
		if (!date.isNull() && !refDate.isNull())
		{
			// Dividing epoch milliseconds by 86400000 gives UTC day numbers, so instants within
			// the same UTC day compare equal. For example, 1 hour and 23 hours after the epoch
			// both give day 0.
			long d1 = date.getValue().getTime() / 86400000;
			long d2 = refDate.getValue().getTime() / 86400000;
			// Each branch tests the violating case. AFTER fails when d1 <= d2, so the same day is
			// rejected, while AFTER_EQUAL fails only when d1 < d2.
			if(type == Type.AFTER)
			{
				if(d1 <= d2)
				{
					setResult();
				}
			}
			else if(type == Type.AFTER_EQUAL)
			{
				if(d1 < d2)
				{
					setResult();
				}
			}
			else if(type == Type.BEFORE_EQUAL)
			{
				if(d1 > d2)
				{
					setResult();
				}
			}
			else if(type == Type.BEFORE)
			{
				if(d1 >= d2)
				{
					setResult();
				}
			}
			else if(type == Type.EQUAL)
			{
				if(d1 != d2)
				{
					setResult();
				}
			}
		}
		else
		{// if NULL
			// A missing value or reference passes when nullOK is true; otherwise it fails like a
			// broken relation.
			if (!nullOK)
			{
				setResult();
			}
		}
	}
	
	private void setResult()
	{
		// The error message is used as the result text for every result type. The public
		// constructors set all four messages to the same text.
		getResult().setType(resultType);
		getResult().setMessage(getErrorMessage());
	}
}
