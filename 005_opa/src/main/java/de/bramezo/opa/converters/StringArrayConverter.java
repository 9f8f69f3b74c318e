/*
 * Joins a String array with semicolons for storage and splits it back on read.
 */
package de.bramezo.opa.converters;

import de.bramezo.opa.AbstractConverter;

/**
 * Class to convert a String-Array into a String 'string1;string2;string3;...'
 */
public class StringArrayConverter extends AbstractConverter
{

	@Override
	public Object fromObject(Object object)
	{
		if(object == null) return null;
		String[] list = (String[]) object;
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for(String s : list)
		{
			// A separator goes before every element but the first, so {"a","b"} gives "a;b" and an
			// empty array gives "".
			if(i != 0)
			{
				sb.append(";");
			}
			sb.append(s);
			i++;
		}
		return sb.toString();
	}

	@Override
	public Object toObject(Object object)
	{
		if(object == null) return null;
		String text = (String) object;
		// An element that itself contains ';' comes back as two elements.
		return text.split(";");
	}

}
