/*
 * Wraps a plugin's XML element, reading its id and version attributes from it on each call, and
 * holds a URL and class loader assigned after construction. A static helper builds objects from an
 * element's "class" attribute.
 */
package de.bramezo.trizia;

import java.io.IOException;
import java.net.URL;

public class Plugin
{
	private ExtensionClassLoader classLoader;
	private URL path;
	private Element xml;

	public URL getPath()
	{
		return path;
	}

	public void setPath(URL path)
	{
		this.path = path;
	}

	public Plugin(Element pluginElement)
	{
		this.xml = pluginElement;
	}

	public String toString()
	{
		return getClass().getSimpleName() + "; id: " + getId();
	}

	public Element getXml()
	{
		return xml;
	}

	public String getId()
	{
		return getXml().getAttribute("id");
	}

	public URL getResource(String name)
	{
		// The class loader is null until setClassLoader runs, so calling this earlier throws
		// NullPointerException.
		return classLoader.getResource(name);
	}

	/**
	 * Creates an instance of the class named in the "class" attribute
	 * of the given element.
	 */
	public final static Object createObjectInstance(Element conf, String attribute) throws IOException
	{
		String clazzname = conf.getAttribute("class");
		Object object = null;
		try
		{
			// Class.forName resolves through the loader that defined Plugin, not the plugin's own
			// class loader; any failure to find the class or run its no-arg constructor becomes an
			// IOException.
			Class clazz = Class.forName(clazzname);
			object = clazz.newInstance();
		}
		catch (Exception e)
		{
			throw new IOException("Unable to create Instance", e);
		}
		return object;
	}

	public ExtensionClassLoader getClassLoader()
	{
		return classLoader;
	}

	protected void setClassLoader(ExtensionClassLoader classLoader)
	{
		this.classLoader = classLoader;
	}

	public String getVersion()
	{
		return getXml().getAttribute("version");
	}
}
