package de.bramezo.authentication.rcp;

import de.bramezo.authentication.Session;
import de.bramezo.util.GUID;

/**
 * The backend's login, reached as a remote call.
 */
public interface RemoteLogin
{
    public Session login(String username, char[] password) throws Exception;

    public void keepSessionAlive(GUID sessionId) throws Exception;
}
