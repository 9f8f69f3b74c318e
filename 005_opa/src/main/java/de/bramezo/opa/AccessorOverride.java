package de.bramezo.opa;

import java.util.Map;

/**
 * The accessor class and its parameters used for every field of one type (the mapping's
 * accessorOverride element).
 */
public class AccessorOverride
{
    private Class<?> accessorClass;
    private Map<String, String> params;

    public AccessorOverride(Class<?> accessorClass, Map<String, String> params)
    {
        this.accessorClass = accessorClass;
        this.params = params;
    }

    public Class<?> getAccessorClass()
    {
        return accessorClass;
    }

    public Map<String, String> getParams()
    {
        return params;
    }
}
