/*
 * Stand-in for the club server program's sign-in and user administration (RemoteLogin and
 * AuthenticationService, reached as remote calls). Users, passwords and permissions come from a
 * properties file (name=password[,permission...]); a wrong password or an unknown user gives no
 * session. Sessions last 30 minutes after login or the last keep-alive. Users, roles and permissions
 * are kept in memory: one User per user of the file, one Role and one Permission per permission
 * named there, until storeUsers / storeRolesAndPermissions replace them.
 */
package stubs.verein;

import de.bramezo.authentication.AuthorizationException;
import de.bramezo.authentication.Permission;
import de.bramezo.authentication.PermissionType;
import de.bramezo.authentication.Role;
import de.bramezo.authentication.Session;
import de.bramezo.authentication.User;
import de.bramezo.authentication.UserInfo;
import de.bramezo.authentication.rcp.AuthenticationService;
import de.bramezo.authentication.rcp.RemoteLogin;
import de.bramezo.util.GUID;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Login implements RemoteLogin, AuthenticationService
{
    static final long TIMEOUT = 30 * 60 * 1000;

    private final Properties users = new Properties();
    private final Map<GUID, Long> validUntil = new HashMap<GUID, Long>();
    private List<User> userList = new ArrayList<User>();
    private List<Role> roles = new ArrayList<Role>();
    private List<Permission> permissions = new ArrayList<Permission>();

    public Login(File usersFile) throws IOException
    {
        try (InputStream in = new FileInputStream(usersFile))
        {
            users.load(in);
        }
        Set<String> names = new LinkedHashSet<String>();
        for (String user : users.stringPropertyNames())
        {
            userList.add(new User());
            String[] entry = users.getProperty(user).split(",");
            names.addAll(Arrays.asList(entry).subList(1, entry.length));
        }
        for (int i = 0; i < names.size(); i++)
        {
            roles.add(new Role());
            permissions.add(new Permission());
        }
    }

    @Override
    public synchronized Session login(String username, char[] password)
    {
        String entry = users.getProperty(username);
        if (entry == null || !entry.split(",")[0].equals(new String(password)))
        {
            return null;
        }
        String[] names = entry.split(",");
        PermissionType[] granted = new PermissionType[names.length - 1];
        for (int i = 1; i < names.length; i++)
        {
            granted[i - 1] = new PermissionType(names[i].trim());
        }
        GUID id = GUID.fromString(new GUID().toString());
        validUntil.put(id, System.currentTimeMillis() + TIMEOUT);
        return new Session(id, TIMEOUT, granted);
    }

    @Override
    public synchronized void keepSessionAlive(GUID sessionId) throws AuthorizationException
    {
        check(sessionId);
        validUntil.put(sessionId, System.currentTimeMillis() + TIMEOUT);
    }

    /**
     * Refuses an unknown or expired session.
     */
    synchronized void check(GUID sessionId) throws AuthorizationException
    {
        Long until = validUntil.get(sessionId);
        if (until == null || until < System.currentTimeMillis())
        {
            throw new AuthorizationException("Unknown or expired session " + sessionId);
        }
    }

    @Override
    public synchronized List<Role> getRoles(GUID sessionId) throws AuthorizationException
    {
        check(sessionId);
        return new ArrayList<Role>(roles);
    }

    @Override
    public synchronized List<Permission> getPermissions(GUID sessionId) throws AuthorizationException
    {
        check(sessionId);
        return new ArrayList<Permission>(permissions);
    }

    @Override
    public synchronized List<User> getUsers(GUID sessionId) throws AuthorizationException
    {
        check(sessionId);
        return new ArrayList<User>(userList);
    }

    /**
     * One UserInfo per user whose name contains the text.
     */
    @Override
    public synchronized List<UserInfo> findUser(GUID sessionId, String userString) throws AuthorizationException
    {
        check(sessionId);
        List<UserInfo> found = new ArrayList<UserInfo>();
        for (String user : users.stringPropertyNames())
        {
            if (user.contains(userString))
            {
                found.add(new UserInfo());
            }
        }
        return found;
    }

    @Override
    public synchronized void storeUsers(GUID sessionId, List<User> users) throws AuthorizationException
    {
        check(sessionId);
        userList = new ArrayList<User>(users);
    }

    @Override
    public synchronized void storeRolesAndPermissions(GUID sessionId, List<Role> roles, List<Permission> permissions) throws AuthorizationException
    {
        check(sessionId);
        this.roles = new ArrayList<Role>(roles);
        this.permissions = new ArrayList<Permission>(permissions);
    }
}
