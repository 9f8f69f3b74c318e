package de.bramezo.opa.accessors;

import de.bramezo.opa.Accessor;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Accessor that uses get/set methods
 */
public class MethodAccessor implements Accessor
{
	private Method getMethod;
	private Method setMethod;
		
	/* (non-Javadoc)
	 * @see de.bramezo.opa.Accessor#getGenericType()
	 */
	@Override
	public Class<?> getGenericType()
	{
		Class<?> genericType = null;
		Type type = getMethod.getGenericReturnType();
		if(type instanceof ParameterizedType)
		{
			ParameterizedType ptype = (ParameterizedType) type;
			// Uses the first type argument of the getter's return type, e.g. List<String> gives
			// String; wildcards and type variables give null.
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
		return getMethod.getReturnType();
	}

	/* (non-Javadoc)
	 * @see de.bramezo.opa.Accessor#getValue(java.lang.Object)
	 */
	@Override
	public Object getValue(Object object)
	{
		Object value = null;
		if(!getMethod.isAccessible()) 
			getMethod.setAccessible(true);
		try
		{
			if(object != null)
				value = getMethod.invoke(object, (Object[])null);
		}
		catch (Exception ex)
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
		if(!setMethod.isAccessible()) 
			setMethod.setAccessible(true);
		try
		{
			Class<?> type = getType();
			// A null is not passed to a setter with a primitive parameter.
			if(value != null || !type.isPrimitive())
			{
				setMethod.invoke(object, value);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Searches clazz and then each superclass in turn; null paramTypes matches a no-argument
	 * method, and null is returned if nothing matches.
	 */
	public static Method getDeclaredMethod(Class<?> clazz, String name, Class<?>[] paramTypes) throws SecurityException, NoSuchFieldException
	{
		Method method = null;
		while(clazz != null && method == null)
		{
			try
			{
				method = clazz.getDeclaredMethod(name, paramTypes);
			}
			catch(Exception ex) {}
			clazz = clazz.getSuperclass();
		}
		return method;
	}

	/* (non-Javadoc)
	 * @see de.bramezo.opa.Accessor#init(java.lang.Class, java.lang.String, java.util.Map)
	 */
	@Override
	public void init(Class<?> clazz, String attributeName, Map<String, String> params)
	{
		try
		{
			// Bean naming: attribute "name" maps to getName (or isName) and setName; an empty
			// attributeName throws at charAt(0).
			String getName = "get" + Character.toUpperCase(attributeName.charAt(0)) + attributeName.substring(1);
			getMethod = getDeclaredMethod(clazz, getName, null);
			if(getMethod == null)
				getMethod = getDeclaredMethod(clazz, "is" + getName.substring(3), null);
			
			String setName = "set" + Character.toUpperCase(attributeName.charAt(0)) + attributeName.substring(1);
			// Must follow the getter lookup, because getType() reads getMethod; the setter must
			// take exactly the getter's return type.
			setMethod = getDeclaredMethod(clazz, setName, new Class<?>[] { getType() });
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
