package de.bramezo.remotecall;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Answers the calls of one handler id by calling the public method of the same name and
 * parameter types on its target: the object given, or the subclass itself.
 */
public class DefaultClientHandler
{
	private final Object target;

	public DefaultClientHandler()
	{
		target = this;
	}

	public DefaultClientHandler(Object target)
	{
		this.target = target;
	}

	Object handleCall(String methodName, Class<?>[] types, Object[] args) throws Throwable
	{
		Method method = target.getClass().getMethod(methodName, types);
		try
		{
			return method.invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			throw e.getCause();
		}
	}
}
