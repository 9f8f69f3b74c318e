/*
 * Maps a Class to its fully qualified name for storage and back through Class.forName. Null passes
 * through in both directions, and a name that cannot be loaded raises IllegalArgumentException.
 */
package de.bramezo.opa.converters;

import de.bramezo.opa.AbstractConverter;

/**
 * Stores a Class by its name.
 */
public class ClassConverter extends AbstractConverter
{
	@Override
	public Object fromObject(Object object)
	{
		return object == null ? null : ((Class<?>) object).getName();
	}

	@Override
	public Object toObject(Object object)
	{
		if(object == null) return null;
		try
		{
			return Class.forName((String) object);
		}
		catch (ClassNotFoundException ex)
		{
			throw new IllegalArgumentException("Unknown class: " + object, ex);
		}
	}
}
