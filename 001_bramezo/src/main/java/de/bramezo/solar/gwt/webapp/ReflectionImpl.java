package de.bramezo.solar.gwt.webapp;

import de.bramezo.util.gwt.Reflection;

/**
 * Only Application can be created. Any other name, or null, gives null.
 */
public class ReflectionImpl implements Reflection
{

	@Override
	public Object newInstance(String className)
	{
		if(className == null)
		{
			return null;
		}
		if(className.equals("de.bramezo.solar.gwt.webapp.Application"))
		{
			return new Application();
		}
		return null;
	}

}
