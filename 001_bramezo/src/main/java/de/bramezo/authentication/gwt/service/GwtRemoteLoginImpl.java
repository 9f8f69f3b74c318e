/*
 * Servlet side of GwtRemoteLogin. login authenticates through the backend RemoteLogin service. For
 * a valid session it registers the session with the SessionManager thread context and stores it in
 * the HTTP session under "session", where recoverSession and the base class's checkSession look it
 * up. keepSessionAlive refreshes the stored session both locally and at the backend. Each entry
 * point first calls initFactories, so the one-time setup runs before any SessionManager use.
 */
package de.bramezo.authentication.gwt.service;

import de.bramezo.authentication.Session;
import de.bramezo.authentication.SessionManager;
import de.bramezo.authentication.gwt.AbstractGwtServiceImpl;
import de.bramezo.authentication.gwt.GwtRemoteLogin;
import de.bramezo.authentication.rcp.RemoteLogin;
import de.bramezo.authentication.rcp.service.RCPAuthUtilities;
import de.bramezo.log.Log;
import de.bramezo.remotecall.RemoteCall;
import de.bramezo.remotecall.ServiceUtilities;
import de.bramezo.util.GUID;
import de.bramezo.util.RemoteException;
import de.bramezo.util.rcp.RCPThreadContextProvider;
import de.bramezo.util.rcp.RCPUtilities;

import java.io.File;

public class GwtRemoteLoginImpl extends AbstractGwtServiceImpl implements GwtRemoteLogin
{
	private static final Log LOG = Log.getLogger(GwtRemoteLoginImpl.class);

	/**
	 * Static, so the setup runs once per class loader, not once per servlet instance.
	 */
	private static boolean initialized;
	
	private synchronized void initFactories()
	{
		if(initialized == false)
		{
			// Set before the work is done, so a failed setup is not attempted again.
			initialized = true;
			File f = new File("./startup.jar");
			// Without ./startup.jar in the working directory, the full factory setup runs. With
			// it, only a thread context provider and a ServletSessionManager are created, and an
			// exception there is logged at debug level and ignored.
			if(f.exists() == false)
			{
				RCPAuthUtilities.initFactories();
				RCPUtilities.initFactories();
			}
			else
			{
				try
				{
					new RCPThreadContextProvider();
					new ServletSessionManager();
				}
				catch (Exception ex)
				{
					LOG.debug("Duplicate initialization of ThreadContext. No Problem here, because WebServer is in Main App.");
				}
			}
		}
	}
	
	/**
	 * SessionManager whose authenticate methods return null in both forms. Credentials are instead
	 * checked by the backend RemoteLogin in login.
	 */
	class ServletSessionManager extends SessionManager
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
	
	@Override
	public Session login(String username, char[] password) throws RemoteException
	{
		initFactories();
		Session session = null;
		try
		{
			RemoteLogin rl = ServiceUtilities.getRemoteInstance(RemoteLogin.class);
			session = rl.login(username, password);
			RemoteCall.dispose(rl);
			// A null or invalid session is still returned to the client, but it is not stored.
			if(session != null && session.isValid())
			{
				SessionManager.getInstance().registerWithThreadContext(session);
				getThreadLocalRequest().getSession().setAttribute("session", session);
			}
		}
		catch (Exception e)
		{
			LOG.debug("Error while doing login", e);
			throw new RemoteException("Error while doing login", e);
		}
		return session;
	}

	@Override
	public Session recoverSession() throws RemoteException
	{
		initFactories();
		Session session = null;
		try
		{
			Session sess = (Session) getThreadLocalRequest().getSession().getAttribute("session");
			if(sess != null && sess.isValid())
			{
				session = sess;
				// Also refreshes the backend timeout, and a failure there is reported as a
				// recovery error.
				keepSessionAlive(session.getId());
			}
		}
		catch (Exception e)
		{
			throw new RemoteException("Error while recovering session", e);
		}
		return session;
	}
	
	@Override
	public void keepSessionAlive(GUID id) throws RemoteException
	{
		initFactories();
		// Uses the session from the HTTP session. When none is stored, nothing is refreshed and
		// the call returns normally.
		Session session = checkSession();
		if(session != null)
		{
			try
			{
				SessionManager.getInstance().registerWithThreadContext(session);
				SessionManager.getInstance().keepSessionAlive();
				RemoteLogin rl = ServiceUtilities.getRemoteInstance(RemoteLogin.class);
				rl.keepSessionAlive(session.getId());
				RemoteCall.dispose(rl);
			}
			catch (Exception e)
			{
				throw new RemoteException("Error while recovering session", e);
			}
		}
	}
}
