/*
 * Base for converters that stores the class given to setConvertedClass for subclasses and makes
 * clone public as a shallow Object.clone.
 */
package de.bramezo.opa;

public abstract class AbstractConverter implements Converter
{
	private Class<?> convertedClass;
	
	@Override
	public void setConvertedClass(Class<?> clazz)
	{
		this.convertedClass = clazz;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

    protected Class<?> getConvertedClass() 
	{
    	return convertedClass;
	}

}
