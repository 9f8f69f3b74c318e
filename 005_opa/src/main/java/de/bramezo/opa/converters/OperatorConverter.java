/*
 * Stores an Operator as its name() string and reads it back with Operator.valueOf. Null passes
 * through unchanged in both directions.
 */
package de.bramezo.opa.converters;

import de.bramezo.opa.AbstractConverter;
import de.bramezo.opa.Operator;

public class OperatorConverter extends AbstractConverter
{

	@Override
	public Object fromObject(Object object)
	{
		if(object == null) return null;
		return ((Operator) object).name();
		
	}

	@Override
	public Object toObject(Object object)
	{
		if(object == null) return null;
		return Operator.valueOf((String) object);
	}

}
