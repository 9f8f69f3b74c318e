package de.bramezo.authentication;

import java.util.HashMap;

import de.bramezo.util.GUID;
import de.bramezo.util.ThreadContextProvider;

/**
 * Knows the sessions of this process. The first subclass instance becomes the global one;
 * constructing a second throws.
 */
public abstract class SessionManager
{
    private static SessionManager instance;
    private HashMap<GUID, Session> sessions = new HashMap<GUID, Session>();
    private HashMap<Object, Session> contextSessions = new HashMap<Object, Session>();
    private boolean allowNative;

    protected SessionManager()
    {
        if(instance != null)
        {
            throw new RuntimeException("Duplicate initialization of " + getClass().getName());
        }
        instance = this;
    }

    public static SessionManager getInstance()
    {
        return instance;
    }

    /**
     * Refuses an unknown or expired session and one that lacks any of the given permissions.
     */
    public static void checkSession(GUID id, PermissionType... permissionTypes) throws AuthorizationException
    {
        Session session = instance == null ? null : instance.getSession(id);
        if(session == null || !session.isValid())
        {
            throw new AuthorizationException("Unknown or expired session " + id);
        }
        for(PermissionType permissionType : permissionTypes)
        {
            if(!session.hasPermission(permissionType))
            {
                throw new AuthorizationException("Session " + id + " lacks permission " + permissionType);
            }
        }
    }

    private synchronized Session getSession(GUID id)
    {
        return sessions.get(id);
    }

    /**
     * Makes the session known and the session of the current thread context.
     */
    public synchronized void registerWithThreadContext(Session session)
    {
        sessions.put(session.getId(), session);
        contextSessions.put(ThreadContextProvider.getInstance().getThreadContext(), session);
    }

    /**
     * Extends the session of the current thread context.
     */
    public synchronized void keepSessionAlive()
    {
        keepAlive(contextSessions.get(ThreadContextProvider.getInstance().getThreadContext()));
    }

    public synchronized void keepSessionAlive(GUID id)
    {
        keepAlive(sessions.get(id));
    }

    private void keepAlive(Session session)
    {
        // An expired session stays expired.
        if(session != null && session.isValid())
        {
            session.keepAlive();
        }
    }

    public boolean isAllowNative()
    {
        return allowNative;
    }

    public void setAllowNative(boolean allowNative)
    {
        this.allowNative = allowNative;
    }

    public abstract Session authenticate(String username, char[] password) throws Exception;

    public abstract Session authenticate(String username, char[] password, boolean allowNative) throws Exception;
}
