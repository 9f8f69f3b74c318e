/*
 * Server-side base class for GWT RPC servlets. checkSession reads the Session stored under the
 * HTTP session attribute "session" and has SessionManager check it against the given permission
 * types. An AuthorizationException from that check is turned into a RemoteException for the
 * client.
 */
package de.bramezo.authentication.gwt;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import de.bramezo.authentication.AuthorizationException;
import de.bramezo.authentication.PermissionType;
import de.bramezo.authentication.Session;
import de.bramezo.authentication.SessionManager;
import de.bramezo.util.RemoteException;

public class AbstractGwtServiceImpl extends RemoteServiceServlet
{
	/**
	 * Returns null without any check when no session is stored. Called with no arguments, the
	 * permission varargs array is empty.
	 */
	protected Session checkSession(PermissionType...permissionType) throws RemoteException
	{
		Session session = (Session) getThreadLocalRequest().getSession().getAttribute("session");
		try
		{
			if(session != null)
			{
				SessionManager.checkSession(session.getId(), permissionType);
			}
			else
			{
				session = null;
			}
		}
		catch (AuthorizationException e)
		{
			throw new RemoteException("", e);
		}
		return session;
	}

	protected void handleException(String message, Throwable t) throws RemoteException
	{
		throw new RemoteException(message, t);
	}

}
