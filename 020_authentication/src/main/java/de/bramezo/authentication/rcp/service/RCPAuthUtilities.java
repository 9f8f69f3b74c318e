/*
 * Installs the server-side SessionManager. initFactories() constructs the private subclass, and
 * the SessionManager constructor makes it the global instance that getInstance() and
 * checkSession() use.
 */
package de.bramezo.authentication.rcp.service;

import de.bramezo.authentication.Session;
import de.bramezo.authentication.SessionManager;

public class RCPAuthUtilities
{
    /**
     * Creates the server's SessionManager only; RCPUtilities.initFactories() creates the rest.
     */
    public static void initFactories()
    {
        // The instance is not kept here because the superclass constructor stores it, so a second
        // call to initFactories() throws a RuntimeException.
        new RCPSessionManager();
    }

    private static class RCPSessionManager extends SessionManager
    {
        @Override
        public Session authenticate(String username, char[] password) throws Exception
        {
            return null;
        }

        @Override
        public Session authenticate(String username, char[] password, boolean allowNative) throws Exception
        {
            return null;
        }
    }
}
