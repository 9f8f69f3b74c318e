/*
 * Resolves a named field by reflection in init, searching the class and then its superclasses, and
 * then reads and writes that field on objects and reports its declared type and first generic type
 * argument. init must run before any other method, because each of them uses the stored field.
 * Reflection errors during reads and writes are printed and not rethrown, so a failed read yields
 * null and a failed write leaves the object as it was.
 */
package de.bramezo.opa.accessors;

import de.bramezo.opa.Accessor;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Accessor that is using field
 */
public class FieldAccessor implements Accessor
{
	/**
	 * Set by init; it stays null if no class in the hierarchy declares the attribute name.
	 */
	private Field field;
	
	public FieldAccessor()
	{
	}

	/* (non-Javadoc)
	 * @see de.bramezo.opa.Accessor#getGenericType()
	 */
	@Override
	public Class<?> getGenericType()
	{
		Class<?> genericType = null;
		Type type = field.getGenericType();
		if(type instanceof ParameterizedType)
		{
			ParameterizedType ptype = (ParameterizedType) type;
			// Only the first type argument is used, so a List<String> field gives String. A
			// wildcard or type-variable argument, or a type without parameters, gives null.
			if(ptype.getActualTypeArguments()[0] instanceof Class)
			{
				genericType = (Class<?>) ptype.getActualTypeArguments()[0];
			}
		}
		return genericType;
	}

	/* (non-Javadoc)
	 * @see de.bramezo.opa.Accessor#getType()
	 */
	@Override
	public Class<?> getType()
	{
		return field.getType();
	}

	/* (non-Javadoc)
	 * @see de.bramezo.opa.Accessor#getValue(java.lang.Object)
	 */
	@Override
	public Object getValue(Object object)
	{
		Object value = null;
		// Access checks are turned off so that private fields can be read too.
		if(!field.isAccessible()) 
			field.setAccessible(true);
		try
		{
			// A null object yields null without touching the field.
			if(object != null)
				value = field.get(object);
		}
		catch (IllegalArgumentException ex)
		{
			ex.printStackTrace();
		}
		catch (IllegalAccessException ex)
		{
			ex.printStackTrace();
		}
		return value;
	}

	/* (non-Javadoc)
	 * @see de.bramezo.opa.Accessor#setValue(java.lang.Object, java.lang.Object)
	 */
	@Override
	public void setValue(Object object, Object value)
	{
		if(!field.isAccessible()) 
			field.setAccessible(true);
		try
		{
			Class<?> type = getType();
			// A primitive field cannot hold null, so writing null to an int field is skipped and
			// the old value stays. Reference fields do get null written.
			if(value != null || !type.isPrimitive())
			{
				field.set(object, value);
			}
		}
		catch (IllegalArgumentException ex)
		{
			ex.printStackTrace();
		}
		catch (IllegalAccessException ex)
		{
			ex.printStackTrace();
		}
	}

	public static Field getDeclaredField(Class<?> clazz, String name) throws SecurityException, NoSuchFieldException
	{
		Field field = null;
		// Walks from the class up through each superclass, so inherited private fields are found
		// and the lowest declaration wins. It returns null instead of throwing when no class
		// declares the name.
		while(clazz != null && field == null)
		{
			try
			{
				field = clazz.getDeclaredField(name);
			}
			catch(Exception ex) {}
			clazz = clazz.getSuperclass();
		}
		return field;
	}
	
	/* (non-Javadoc)
	 * @see de.bramezo.opa.Accessor#init(java.lang.Class, java.lang.String, java.util.Map)
	 */
	@Override
	public void init(Class<?> clazz, String attributeName, Map<String, String> params)
	{
		try
		{
			field = getDeclaredField(clazz, attributeName);
		}
		catch (SecurityException ex)
		{
			ex.printStackTrace();
		}
		catch (NoSuchFieldException ex)
		{
			ex.printStackTrace();
		}
	}

}
