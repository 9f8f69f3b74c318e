/*
 * Adapts a field that holds a ValidateableObject wrapper: reads return the wrapper's value, and
 * writes set and apply a new value on that same wrapper without replacing the field. init records
 * the basetype parameter as the type reported by getType().
 */
package de.bramezo.application;

import de.bramezo.opa.accessors.FieldAccessor;
import de.bramezo.validation.ValidateableObject;

import java.util.Map;

public class ValidateableObjectAccessor extends FieldAccessor
{
	private Class<?> type;
	
	public Class<?> getType()
	{
		return type;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getValue(Object object)
	{
		ValidateableObject<Object> vo = (ValidateableObject<Object>)super.getValue(object);
		if(vo == null)
		{
			// A missing wrapper is an error here rather than a null value.
			throw new RuntimeException("ValidateableObject has not been created " + type);
		}
		return vo.getValue();
	}
	
	public ValidateableObject<?> getValidateableObject(Object object)
	{
		return (ValidateableObject<?>)super.getValue(object);
	}
	
	@SuppressWarnings("unchecked")
	public void setValue(Object object, Object value)
	{
		ValidateableObject<Object> vo = (ValidateableObject<Object>)super.getValue(object);
		// The value is set on the wrapper and then applied, both with false.
		vo.setValue(value, false);
		vo.apply(false);
	}

	@Override
	public void init(Class<?> clazz, String attributeName, Map<String, String> params)
	{
		super.init(clazz, attributeName, params);
		try
		{
			// If basetype is absent or cannot be loaded, only the stack trace is printed and type
			// stays null.
			this.type = Class.forName(params.get("basetype"));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
