/*
 * Stores an enum as its constant name and rebuilds it with Enum.valueOf on the converted class, so
 * stored names must match current constants. Null maps to null both ways.
 */
package de.bramezo.opa.converters;

import de.bramezo.opa.AbstractConverter;

public class EnumConverter extends AbstractConverter
{
	@Override
	public Object fromObject(Object object)
	{
		Enum<?> enumValue = (Enum<?>) object;
		if(enumValue == null)
			return null;
		return enumValue.name();
	}

	@Override
	public Object toObject(Object object)
	{
		Object value = null;
		if(object != null)
		{
			Class clazz = getConvertedClass();
			value = Enum.valueOf(clazz, (String)object);
			if(value == null)
			{
				throw new IllegalArgumentException("No enum Element with that value: " + getConvertedClass() + "; " + object);
			}
		}
		return value;
	}

}
