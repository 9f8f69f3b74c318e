/*
 * GWT RPC contract for administering users, roles and permissions. It lists, searches and stores
 * them, and reports failures to the browser as RemoteException.
 */
package de.bramezo.authentication.gwt;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import de.bramezo.authentication.Permission;
import de.bramezo.authentication.Role;
import de.bramezo.authentication.User;
import de.bramezo.authentication.UserInfo;
import de.bramezo.util.RemoteException;

import java.util.List;

@RemoteServiceRelativePath(GwtAuthenticationService.RELATIVE_SERVICE_PATH)
public interface GwtAuthenticationService extends RemoteService 
{
	/**
	 * A constant, so the annotation and a servlet mapping can share one path, which GWT resolves
	 * relative to the module base URL.
	 */
	public static final String RELATIVE_SERVICE_PATH = "GwtAuthenticationService";
	
	public List<User> getUsers() throws RemoteException;

	public void storeUsers(List<User> users) throws RemoteException;

	/**
	 * Roles and permissions are sent together in one call.
	 */
	public void storeRolesAndPermissions(List<Role> roles, List<Permission> permissions) throws RemoteException;

	public List<Role> getRoles() throws RemoteException;

	public List<Permission> getPermissions() throws RemoteException;
	
	public List<UserInfo> findUser(String userString) throws RemoteException;
}
