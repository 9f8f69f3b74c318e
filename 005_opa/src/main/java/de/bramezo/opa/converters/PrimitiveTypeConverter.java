/*
 * Returns each value unchanged in both directions, so the mapped type gets no conversion.
 */
package de.bramezo.opa.converters;

import de.bramezo.opa.AbstractConverter;

public class PrimitiveTypeConverter extends AbstractConverter
{

	@Override
	public Object fromObject(Object object)
	{
		return object;
	}

	@Override
	public Object toObject(Object object)
	{
		return object;
	}

}
