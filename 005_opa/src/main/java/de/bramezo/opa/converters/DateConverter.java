/*
 * Stores a java.util.Date as a Timestamp of the same millisecond and casts read values back to
 * Date. Null stays null both ways.
 */
package de.bramezo.opa.converters;

import de.bramezo.opa.AbstractConverter;

import java.sql.Timestamp;
import java.util.Date;

public class DateConverter extends AbstractConverter
{

	@Override
	public Object fromObject(Object object)
	{
		if(object == null) return null;
		return new Timestamp(((Date)object).getTime());
	}

	@Override
	public Object toObject(Object object)
	{
		return (Date) object;
	}

}
