/*
 * Converts a GUID to its string form for storage and parses it back with GUID.fromString. Null
 * stays null in both directions.
 */
package de.bramezo.opa.converters;

import de.bramezo.opa.AbstractConverter;
import de.bramezo.util.GUID;

/**
 * Stores a GUID as its string form (VARCHAR(36)).
 */
public class GUIDConverter extends AbstractConverter
{
	@Override
	public Object fromObject(Object object)
	{
		return object == null ? null : object.toString();
	}

	@Override
	public Object toObject(Object object)
	{
		return object == null ? null : GUID.fromString((String) object);
	}
}
