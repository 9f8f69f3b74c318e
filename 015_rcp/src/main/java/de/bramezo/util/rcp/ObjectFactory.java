/*
 * Hands out one shared object per class, through static methods that delegate to a lazily created
 * and replaceable factory instance. getInstance resolves an interface that has neither a
 * registered object nor a class mapping to a class named "Default" plus its simple name in the
 * same package. It then returns the cached object for the class, or builds one through the public
 * no-argument constructor of the mapped class, or of the class itself, and caches it.
 * registerInstance and setClassMapping fill the two maps that this lookup consults first.
 */
package de.bramezo.util.rcp;

import de.bramezo.log.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
  * Erzeugt Objekte für die Anwendung.
  * Intern wird jeweils nur immer ein Objekt einer Klasse erzeugt.
  */
public class ObjectFactory
{
	private static ObjectFactory instance;
	private HashMap objects =  new HashMap();
	private HashMap classMappings = new HashMap();

    protected ObjectFactory()
    {
        super();
    }

    /**
     * Returns the previous factory so callers can swap in their own and restore it later; the new
     * factory brings its own maps.
     */
    public static ObjectFactory setObjectFactory(ObjectFactory factory)
    {
        ObjectFactory result = instance;
        instance = factory;
        return result;
    }
    
    public static Object getInstance(Object owner, Class c)
	{
		if(instance == null)
			instance = new ObjectFactory();
		return instance.getInstanceImpl(owner, c);
	}

	public static void registerInstance(Object owner, Class c, Object object)
	{
		if(instance == null)
			instance = new ObjectFactory();
		instance.registerInstanceImpl(owner, c, object);
	}
	
	protected void registerInstanceImpl(Object owner, Class c, Object object)
	{
		// With no class given, the object is stored under its runtime class.
		if(c == null && object != null)
			c = object.getClass();
		objects.put(c, object);
	}

	protected Object getInstanceImpl(Object owner, Class c)
	{
		Object result = null;
		try
		{
		    // An interface with a registered instance or a class mapping of its own keeps them.
		    if(c.isInterface() && !objects.containsKey(c) && !classMappings.containsKey(c))
		    {
		        // Interfaces are resolved to a "Default" prefixed implementation in the same package
		        String interfaceClassName = c.getName();
		        // "a.b.Service" resolves to "a.b.DefaultService"; an interface in the default
		        // package has no dot, so substring throws and ends in the RuntimeException below.
		        String className = interfaceClassName.substring(0, interfaceClassName.lastIndexOf("."))+".Default"+interfaceClassName.substring(interfaceClassName.lastIndexOf(".")+1);
		        Thread.currentThread().getContextClassLoader();
		        // Class.forName with one argument loads through the class loader of ObjectFactory.
		        c = Class.forName(className);
		    }
			// After resolution the cache key is the implementation class, so a later request for
			// the interface resolves again and then hits this cache.
			result = objects.get(c);
			if(result == null)
			{
                Class mappedClass = (Class) classMappings.get(c);
                if(mappedClass == null)
                {
                	mappedClass = c;
                }
                // Any class without a public no-argument constructor fails here and ends in the
                // RuntimeException.
                Constructor cons = mappedClass.getConstructor((Class[]) null);
                result = cons.newInstance((Object[]) null);
                objects.put(c, result);
			}
		}
		catch(Exception e)
		{
			Log.getRootLogger().error(e);
			throw new RuntimeException("Programming error: Can't create Object of class "+c);
		}
		return result;
	}

    public static void setClassMapping(Class appInterface, Class implClass)
    {
        System.err.println(ObjectFactory.class.getClassLoader());
        if(instance == null)
        {
            instance = new ObjectFactory();
        }
        instance.setClassMappingImpl(appInterface, implClass);
    }

    protected void setClassMappingImpl(Class appInterface, Class implClass)
    {
        // Replaces an earlier mapping; an object already cached for the interface is still
        // returned.
        classMappings.put(appInterface, implClass);
    }
}
