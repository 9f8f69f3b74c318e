/*
 * Integer form of VNumeric. The no-argument constructor allows the full int range. The
 * three-argument constructor also stores a starting value, which VNumeric rejects with
 * IllegalArgumentException if it lies outside min..max.
 */
package de.bramezo.validation.objects;

public class VInteger extends VNumeric<Integer>
{
	public VInteger()
	{
		super(Integer.class, Integer.valueOf(Integer.MIN_VALUE), Integer.valueOf(Integer.MAX_VALUE));
	}
	
	/**
	 * Constructs a new VInteger
	 * @param min
	 * @param max
	 */
	public VInteger(int min, int max)
	{
		super(Integer.class, Integer.valueOf(min), Integer.valueOf(max));
	}
	
	public VInteger(int current, int min, int max)
	{
		super(Integer.class, Integer.valueOf(current), Integer.valueOf(min), Integer.valueOf(max));
	}
}
