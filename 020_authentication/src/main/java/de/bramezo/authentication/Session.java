package de.bramezo.authentication;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;

import com.google.gwt.user.client.rpc.IsSerializable;

import de.bramezo.util.GUID;

/**
 * A login: its id, the permissions of its user and its own expiry, so isValid() also answers on a
 * copy kept in an HTTP session.
 */
public class Session implements Serializable, IsSerializable
{
    private static final long serialVersionUID = 1L;
    private GUID id;
    private HashSet<PermissionType> permissions = new HashSet<PermissionType>();
    private long timeout;
    private long validUntil;

    public Session()
    {
    }

    /**
     * The session stays valid for timeout milliseconds after its creation or its last keep-alive.
     */
    public Session(GUID id, long timeout, PermissionType... permissions)
    {
        this.id = id;
        this.timeout = timeout;
        this.permissions.addAll(Arrays.asList(permissions));
        keepAlive();
    }

    public GUID getId()
    {
        return id;
    }

    public boolean isValid()
    {
        return System.currentTimeMillis() < validUntil;
    }

    boolean hasPermission(PermissionType permissionType)
    {
        return permissions.contains(permissionType);
    }

    void keepAlive()
    {
        validUntil = System.currentTimeMillis() + timeout;
    }
}
