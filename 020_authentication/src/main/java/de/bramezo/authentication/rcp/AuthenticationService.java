package de.bramezo.authentication.rcp;

import java.util.List;

import de.bramezo.authentication.Permission;
import de.bramezo.authentication.Role;
import de.bramezo.authentication.User;
import de.bramezo.authentication.UserInfo;
import de.bramezo.util.GUID;

/**
 * The backend's user and role administration, reached as a remote call. Every operation takes the
 * session GUID first.
 */
public interface AuthenticationService
{
    public List<Role> getRoles(GUID sessionId) throws Exception;
    public List<Permission> getPermissions(GUID sessionId) throws Exception;
    public List<User> getUsers(GUID sessionId) throws Exception;
    public List<UserInfo> findUser(GUID sessionId, String userString) throws Exception;
    public void storeUsers(GUID sessionId, List<User> users) throws Exception;
    public void storeRolesAndPermissions(GUID sessionId, List<Role> roles, List<Permission> permissions) throws Exception;
}
