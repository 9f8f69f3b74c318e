package de.bramezo.validation.objects;

public class VDouble extends VNumeric<Double>
{
	public VDouble()
	{
		// Use -MAX_VALUE as the lower bound, because Double.MIN_VALUE is the smallest positive
		// double.
		super(Double.class, Double.valueOf(-Double.MAX_VALUE), Double.valueOf(Double.MAX_VALUE));
	}
	
	/**
	 * Constructs a new VDouble
	 * @param min minimum allowed value
	 * @param max maximum allowed value
	 */
	public VDouble(double min, double max)
	{
		super(Double.class, Double.valueOf(min), Double.valueOf(max));
	}
}
