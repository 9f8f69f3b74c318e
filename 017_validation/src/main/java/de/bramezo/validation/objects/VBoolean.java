/*
 * Wraps a Boolean as a validateable value; isTrue treats a null value as false, so callers need no
 * separate null check.
 */
package de.bramezo.validation.objects;

import de.bramezo.validation.AbstractValidateableObject;

public class VBoolean extends AbstractValidateableObject<Boolean>
{
	public VBoolean()
	{
		super(Boolean.class);
	}
	
	public VBoolean(boolean b)
	{
		this();
		setValue(Boolean.valueOf(b), false);
		apply(false);
	}
	public boolean isTrue()
	{
		return getValue() != null && getValue().booleanValue();
	}
}
