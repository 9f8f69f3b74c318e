/*
 * Gives objects an int id and a display name, and keeps every object built with an id in a static
 * list per runtime class, so getAll, getById and getByName can find it later. The name is resolved
 * lazily: the constructor stores a pending key, and the first getName call turns it into text
 * through the subclass's getString and caches the result. Nothing in this class removes objects
 * from the lists.
 */
package de.bramezo.util;

import de.bramezo.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base functionality for named object. Every named object has a name
 * which is looked up through {@link #getString(String)}, keyed by the
 * simple class name and either the id or the given name.
 * All created instances are registered per class.
 */
public abstract class AbstractNamedObject implements NamedObject, Serializable
{
    private static final long serialVersionUID = -2948057816816757077L;
    private static final Log LOG = Log.getLogger(AbstractNamedObject.class.getName());
    private int id;
    private String name;
    /**
     * Keyed by the exact runtime class, so getAll(Base.class) does not return instances of its
     * subclasses.
     */
    private static Map<Class, List<AbstractNamedObject>> allNamedObjects = new HashMap<Class, List<AbstractNamedObject>>(); 
    
    /**
     * Leaves id at 0 and does not register the object, so getById and getByName never find it.
     */
    protected AbstractNamedObject()
    {
    }
    
    public AbstractNamedObject(final int id)
    {
        this(id, null);
    }

    public AbstractNamedObject(final int id, String name)
    {
        this.id = id;
        if(name != null)
        {
            // The "__" prefix marks the name as a key that getName has not resolved yet.
            this.name = "__" + name;
        }
        // A class's list is created on its first registration.
        List<AbstractNamedObject> list = allNamedObjects.get(getClass());
        if(list == null)
        {
            list = new ArrayList();
            allNamedObjects.put(getClass(), list);
        }
        list.add(this);
    }
    
    /**
     * Returns the live registry list, not a copy, or null if no instance of exactly that class was
     * created.
     */
    @SuppressWarnings("unchecked")
    public static <E extends AbstractNamedObject> List<E> getAll(Class<E> clazz)
    {
        return (List)allNamedObjects.get(clazz);
    }
    
    
    /**
     * Resolves a lookup key into display text; getName builds the keys.
     */
    protected abstract String getString(String name);
    
    /**
     * For class Color with id 3 and no name, the key is "Color.3.text". With name "red" it is
     * "Color.red.text". The resolved text replaces the field, so the lookup runs once.
     */
    public String getName()
    {
        if(name == null)
        {
            name = getString(getClass().getSimpleName() + "." + id + ".text");
        }
        else if(name.startsWith("__"))
        {
            name = getString(getClass().getSimpleName() + "." + name.substring(2) + ".text");
        }
        return name;
    }
    
    /**
     * The value is taken literally unless it starts with "__", in which case getName resolves it
     * again as a key.
     */
    public void setName(String name)
    {
        this.name = name;
    }
    
    public int getId()
    {
        return id;
    }
    
    public String toString()
    {
        return getName() + " (" + getId() + ")"; 
    }
    
    /**
     * Linear search that returns the first object with a matching id, or null if there is none or
     * the class has no list.
     */
    @SuppressWarnings("unchecked")
    public static final <E extends AbstractNamedObject> E getById(Class<E> typeClass, int id)
    {
        List<E> list = getAll(typeClass);
        AbstractNamedObject no = null;
        for(int i = 0; list != null && i < list.size(); i++)
        {
            AbstractNamedObject namedObject = list.get(i);
            if(namedObject.getId() == id)
            {
                no = namedObject;
                break;
            }
        }
        return (E)no;
    }

    /**
     * Calling getName here resolves any pending names. The name must equal the resolved text, not
     * the key.
     */
    @SuppressWarnings("unchecked")
    public static final <E extends AbstractNamedObject> E getByName(Class<E> typeClass, String name)
    {
        List<E> list = getAll(typeClass);
        AbstractNamedObject no = null;
        for(int i = 0; list != null && i < list.size(); i++)
        {
            AbstractNamedObject namedObject = list.get(i);
            if(namedObject.getName().equals(name))
            {
                no = namedObject;
                break;
            }
        }
        return (E)no;
    }
    
    /**
     * Two objects are equal only if their runtime classes are the same and their ids match. This
     * agrees with hashCode returning the id.
     */
    public boolean equals(final Object o)
    {
        if(this == o)
        {
            return true;
        }
        else if(o == null || !this.getClass().equals(o.getClass()))
        {
            return false;
        }
        else
        {
            return ((AbstractNamedObject)o).id == this.id;
        }
    }
    
    public int hashCode()
    {
        return id;
    }
}
