/*
 * Servlet side of GwtAuthenticationService that forwards each call to the backend
 * AuthenticationService. Every method follows the same path. checkSession from the base class
 * fetches the session from the HTTP session, and ServiceUtilities supplies a remote
 * AuthenticationService instance. The call is made with the session id as first argument, the
 * instance is handed to RemoteCall.dispose, and the backend result is returned unchanged. Any
 * exception from the backend step is wrapped into a RemoteException with one fixed message.
 */
package de.bramezo.authentication.gwt.service;

import de.bramezo.authentication.Permission;
import de.bramezo.authentication.Role;
import de.bramezo.authentication.Session;
import de.bramezo.authentication.User;
import de.bramezo.authentication.UserInfo;
import de.bramezo.authentication.gwt.AbstractGwtServiceImpl;
import de.bramezo.authentication.gwt.GwtAuthenticationService;
import de.bramezo.authentication.rcp.AuthenticationService;
import de.bramezo.log.Log;
import de.bramezo.remotecall.RemoteCall;
import de.bramezo.remotecall.ServiceUtilities;
import de.bramezo.util.RemoteException;

import java.util.List;

public class GwtAuthenticationServiceImpl extends AbstractGwtServiceImpl implements GwtAuthenticationService
{
	private static final Log LOG = Log.getLogger(GwtAuthenticationServiceImpl.class);
	
	@Override
	public List<Role> getRoles() throws RemoteException
	{
		List<Role> roles = null;
		// Called before the try, so a RemoteException from the authorization check reaches the
		// client as is rather than being wrapped as a backend error. No permission types are
		// passed.
		Session session = checkSession();
		try
		{
			// A fresh remote instance is fetched for each call, and nothing is cached between
			// requests.
			AuthenticationService as = ServiceUtilities.getRemoteInstance(AuthenticationService.class);
			roles = as.getRoles(session.getId());
			RemoteCall.dispose(as);
		}
		catch(Exception e)
		{
			throw new RemoteException("Error while calling backend.", e);
		}
		return roles;
	}

	@Override
	public List<Permission> getPermissions() throws RemoteException
	{
		List<Permission> permissions = null;
        Session session = checkSession();
		try
		{
			AuthenticationService as = ServiceUtilities.getRemoteInstance(AuthenticationService.class);
			permissions = as.getPermissions(session.getId());
			RemoteCall.dispose(as);
		}
		catch(Exception e)
		{
			throw new RemoteException("Error while calling backend.", e);
		}
		return permissions;
	}

	@Override
	public List<User> getUsers() throws RemoteException
	{
		List<User> users = null;
        Session session = checkSession();
		try
		{
			AuthenticationService as = ServiceUtilities.getRemoteInstance(AuthenticationService.class);
			users = as.getUsers(session.getId());
			RemoteCall.dispose(as);
		}
		catch(Exception e)
		{
			throw new RemoteException("Error while calling backend.", e);
		}
		return users;
	}
	
	@Override
	public List<UserInfo> findUser(String userString) throws RemoteException
	{
		List<UserInfo> users = null;
        Session session = checkSession();
		try
		{
			AuthenticationService as = ServiceUtilities.getRemoteInstance(AuthenticationService.class);
			// The search string is passed to the backend without checking or trimming.
			users = as.findUser(session.getId(), userString);
			RemoteCall.dispose(as);
		}
		catch(Exception e)
		{
			throw new RemoteException("Error while calling backend.", e);
		}
		return users;
	}

	@Override
	public void storeUsers(List<User> users) throws RemoteException
	{
        Session session = checkSession();
		try
		{
			AuthenticationService as = ServiceUtilities.getRemoteInstance(AuthenticationService.class);
			as.storeUsers(session.getId(), users);
			RemoteCall.dispose(as);
		}
		catch(Exception e)
		{
			throw new RemoteException("Error while calling backend.", e);
		}
	}

	@Override
	public void storeRolesAndPermissions(List<Role> roles, List<Permission> permissions)
			throws RemoteException
	{
		Session session = checkSession();
		try
		{
			AuthenticationService as = ServiceUtilities.getRemoteInstance(AuthenticationService.class);
			// Both lists travel in a single backend call.
			as.storeRolesAndPermissions(session.getId(), roles, permissions);
			RemoteCall.dispose(as);
		}
		catch(Exception e)
		{
			throw new RemoteException("Error while calling backend.", e);
		}
	}
	
}
