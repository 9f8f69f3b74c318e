/*
 * Holds a String as a validateable value with a maximum length and an optional set of allowed
 * characters. setValue rejects values that break either rule with IllegalArgumentException before
 * passing them on. Limits changed after a value is stored are not rechecked against it; they apply
 * from the next setValue. The constructors that take an initial string store it with setValue and
 * apply without firing events.
 */
package de.bramezo.validation.objects;

import de.bramezo.validation.AbstractValidateableObject;

public class VString extends AbstractValidateableObject<String>
{
	static final long serialVersionUID = 99;

	private int maxLength = Integer.MAX_VALUE;
	private char[] allowedChars;

	public static final char[] NUMERIC = "0123456789".toCharArray();

	public VString()
	{
		super(String.class);
	}

	public VString(String string)
	{
		super(String.class);
		setValue(string, false);
		apply(false);
	}

	/**
	 * Constructs a new VString
	 * 
	 * @param maxLength
	 *          int
	 */
	public VString(int maxLength)
	{
		this();
		this.setMaxLength(maxLength);
	}

	/**
	 * Constructs a new VString
	 * 
	 * @param maxLength
	 *          int
	 * @param string
	 *          String
	 */
	public VString(int maxLength, String string)
	{
		this(maxLength);
		this.setValue(string, false);
		this.apply(false);
	}

	/**
	 * Constructs a new VString
	 * 
	 * @param maxLength
	 *          int
	 * @param allowedChars
	 *          char[]
	 */
	public VString(int maxLength, char[] allowedChars)
	{
		this(maxLength);
		setAllowedChars(allowedChars);
	}

	@Override
	public void setValue(String value, boolean fireEvents)
	{
		// A null value skips the length check and also passes allCharsAllowed, because that loop
		// never runs; so null is accepted here.
		if((value != null) && (value.length() > getMaxLength()))
		{
			throw new IllegalArgumentException("Value is to long for VString(" + getMaxLength() + "): " + value);
		}
		if(!allCharsAllowed(value))
		{
			throw new IllegalArgumentException("Value contains illegal characters: " + value);
		}
		super.setValue(value, fireEvents);
	}

	public boolean allCharsAllowed(String value)
	{
		boolean allOK = true;
		for(int i = 0; (value != null) && (i < value.length()); i++)
		{// every char must be one of the allowed chars
			char ch = value.charAt(i);
			// With allowedChars null every character passes. An empty array lets no character
			// pass, so only null or "" is accepted. With NUMERIC, "12a" fails at 'a'; the loop
			// still scans the remaining characters.
			boolean ok = allowedChars == null;
			for(int x = 0; (allowedChars != null) && (x < allowedChars.length); x++)
			{
				if(ch == allowedChars[x])
				{
					ok = true;
					break;
				}
			}
			allOK = allOK && ok;
		}
		return allOK;
	}

	public static void main(String[] args)
	{
		VString vstr = new VString();
		System.out.println(vstr.getValue());
		vstr.setValue("ABC");
		System.out.println(vstr.getValue());
		vstr.reset(); // back to initial value
		System.out.println(vstr.getValue());
		vstr.setAllowedChars(NUMERIC); // ABC is not in NUMERIC
		vstr.setValue("ABC"); // exception
	}

	public int getMaxLength()
	{
		return maxLength;
	}

	public void setMaxLength(int maxLength)
	{
		this.maxLength = maxLength;
	}

	public boolean isNotEmpty()
	{
		return this.getValue() != null && this.getValue().length() > 0;
	}

	public boolean isEmpty()
	{
		return isNull() || (this.getValue().length() == 0);
	}

	public char[] getAllowedChars()
	{
		return allowedChars;
	}

	public void setAllowedChars(char[] allowedChars)
	{
		this.allowedChars = allowedChars;
	}

}
