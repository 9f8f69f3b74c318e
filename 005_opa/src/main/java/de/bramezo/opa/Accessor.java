/*
 * Reads and writes one field on objects once init binds it to a class and field name.
 */
package de.bramezo.opa;

import java.util.Map;

public interface Accessor 
{
	Class<?> getType();
	public Class<?> getGenericType();
	public Object getValue(Object obj);
	public void setValue(Object obj, Object value);
	public void init(Class<?> clazz, String fieldName, Map<String, String> annotationParameters);
}
