package de.bramezo.gwtswing.swing.border;

public class GBorderFactory
{
	/**
	 * Empty space of the given widths.
	 */
	public static Border createEmptyBorder(int top, int left, int bottom, int right)
	{
		return new SelectiveLineBorder(null, top, left, bottom, right);
	}
}
