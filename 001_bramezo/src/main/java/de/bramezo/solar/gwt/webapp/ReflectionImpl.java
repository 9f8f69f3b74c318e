package de.bramezo.solar.gwt.webapp;

import de.bramezo.util.gwt.Reflection;

/**
 * Creates Application and the views of plugin de.bramezo.solar.gwt.ui. Any other name, or null,
 * gives null.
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
		if(className.equals("de.bramezo.solar.gwt.ui.Overview"))
		{
			return new de.bramezo.solar.gwt.ui.Overview();
		}
		if(className.equals("de.bramezo.solar.gwt.ui.Settings"))
		{
			return new de.bramezo.solar.gwt.ui.Settings();
		}
		return null;
	}

}
