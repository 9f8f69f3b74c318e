/*
 * Two-way value conversion for a settable target class, with a public clone.
 */
package de.bramezo.opa;

public interface Converter extends Cloneable
{
	Object fromObject(Object obj);
	
	Object toObject(Object obj);
	
	public void setConvertedClass(Class<?> clazz);

	public Object clone() throws CloneNotSupportedException;
}
