/*
 * Client-side async twin of GwtAuthenticationService, which GWT pairs with it by name. Each method
 * takes the same arguments plus an AsyncCallback that receives the result, typed Void where the
 * synchronous method returns nothing.
 */
package de.bramezo.authentication.gwt;

import com.google.gwt.user.client.rpc.AsyncCallback;

import de.bramezo.authentication.Permission;
import de.bramezo.authentication.Role;
import de.bramezo.authentication.User;
import de.bramezo.authentication.UserInfo;

import java.util.List;

public interface GwtAuthenticationServiceAsync
{
	void getUsers(AsyncCallback<List<User>> callback);

	void storeUsers(List<User> users, AsyncCallback<Void> callback);

	void storeRolesAndPermissions(List<Role> roles, List<Permission> permissions, AsyncCallback<Void> callback);

	void getRoles(AsyncCallback<List<Role>> callback);

	void getPermissions(AsyncCallback<List<Permission>> callback);

	void findUser(String userString, AsyncCallback<List<UserInfo>> callback);
}
