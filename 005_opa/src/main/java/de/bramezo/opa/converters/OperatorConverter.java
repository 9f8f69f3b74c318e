package de.bramezo.opa.converters;

import de.bramezo.opa.AbstractConverter;
import de.bramezo.opa.Operator;

public class OperatorConverter extends AbstractConverter
{

	@Override
	public Object fromObject(Object object)
	{
		if(object == null) return null;
		// Stored as the constant's name; a null value stays null.
		String val = ((Operator) object).name();
		return val;
		
	}

	@Override
	public Object toObject(Object object)
	{
		if(object == null) return null;
		Operator op = Operator.valueOf((String) object);
		return op;
	}

}
