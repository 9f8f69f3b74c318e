/*
 * Wraps a GWT NumberFormat built once from a pattern and formats doubles with it.
 */
package de.bramezo.util.format;

import com.google.gwt.i18n.client.NumberFormat;

public class ENumberFormat
{
	private NumberFormat	format;

	public ENumberFormat(String pattern)
	{
		format = NumberFormat.getFormat(pattern);
	}

	private ENumberFormat(NumberFormat format)
	{
		this.format = format;
	}

	public static ENumberFormat getNumberInstance()
	{
		// Groups thousands and always shows two decimals, e.g. 1234.5 gives 1,234.50 in an English
		// locale.
		return new ENumberFormat("#,##0.00");
	}
	
	public String format(double value)
	{
		return format.format(value);
	}
}
