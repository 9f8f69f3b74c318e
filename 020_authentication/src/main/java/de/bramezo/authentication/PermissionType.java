package de.bramezo.authentication;

import java.io.Serializable;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A right a session may hold. Two instances with the same name are the same right, also after
 * they were sent over the wire.
 */
public class PermissionType implements Serializable, IsSerializable
{
    private static final long serialVersionUID = 1L;
    private String name;

    public PermissionType()
    {
    }

    public PermissionType(String name)
    {
        this.name = name;
    }

    public boolean equals(Object o)
    {
        return o instanceof PermissionType && ((PermissionType)o).name.equals(name);
    }

    public int hashCode()
    {
        return name.hashCode();
    }

    public String toString()
    {
        return name;
    }
}
