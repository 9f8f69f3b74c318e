/*
 * Lets an object notify registered listeners of attribute changes. fireAttributeChanged builds one
 * event and passes that same instance to every listener in the order they were added. A listener
 * added twice is called twice.
 */
package de.bramezo.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all objects which can fire attribute change events.
 */
public class AttributedObject
{
    private List<AttributeChangeListener> attributeListeners;
    
    public AttributedObject()
    {
        attributeListeners = new ArrayList<AttributeChangeListener>();
    }
    
    public void addAttributeChangeListener(AttributeChangeListener l)
    {
        attributeListeners.add(l);
    }
    
    public void removeAttributeChangeListener(AttributeChangeListener l)
    {
        attributeListeners.remove(l);
    }
    
    protected void fireAttributeChanged(String property, Object oldValue, Object newValue, AttributeChangeEvent.Type type)
    {
        // The property argument is not passed into the event.
        AttributeChangeEvent evt = new AttributeChangeEvent(this, oldValue, newValue, type);
        for(int i = 0; i < attributeListeners.size(); i++)
        {
            AttributeChangeListener attributeListener = attributeListeners.get(i); 
            attributeListener.attributeChanged(evt);
        }
    }
}
