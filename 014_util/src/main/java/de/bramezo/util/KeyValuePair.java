/*
 * Holds a mutable key and value. toString shows only the value, for example for display in a list.
 */
package de.bramezo.util;

public class KeyValuePair
{
    private Object m_key;
    private Object m_value;

    public KeyValuePair(Object key, Object value)
    {
        m_key = key;
        m_value = value;
    }

    public Object getKey()
    {
        return m_key;
    }

    public Object getValue()
    {
        return m_value;
    }

    public void setKey(Object key)
    {
        m_key = key;
    }

    public void setValue(Object value)
    {
        m_value = value;
    }
    
    public String toString()
    {
        // The key does not appear in the output.
        return getValue().toString();
    }
}
