/*
 * Remote-call parameter converter whose methods both return null for any input.
 */
package de.bramezo.solar.app;

import de.bramezo.remotecall.ParameterConverter;

public class ThrowableConverter implements ParameterConverter
{
    public Object toSerializeableObject(Object obj)
    {
        return null;
    }
    
    public Object fromSerializeableObject(Object obj)
    {
        return null;
    }
}
