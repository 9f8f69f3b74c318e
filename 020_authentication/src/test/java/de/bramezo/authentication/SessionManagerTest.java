/*
 * Checks SessionManager.checkSession and both keepSessionAlive variants. Each test first makes a
 * session through login(), which copies it by a serialization round trip and registers the copy
 * with the current thread context. The tests then query it only by id or through the thread
 * context.
 */
package de.bramezo.authentication;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import de.bramezo.authentication.rcp.service.RCPAuthUtilities;
import de.bramezo.util.GUID;
import de.bramezo.util.rcp.RCPUtilities;

/**
 * The session rules the servlets rest on; SessionManager is a singleton, so all tests share it.
 */
public class SessionManagerTest
{
    private static final PermissionType READ = new PermissionType("read");

    /**
     * Runs once per class, because a second RCPSessionManager would make the SessionManager
     * constructor throw.
     */
    @BeforeClass
    public static void initFactories()
    {
        // as GwtRemoteLoginImpl does in a standalone servlet container
        RCPAuthUtilities.initFactories();
        RCPUtilities.initFactories();
    }

    /**
     * A timeout of 0 sets validUntil to the creation time, and isValid needs the current time to
     * be strictly earlier, so such a session is already expired.
     */
    private static Session login(long timeout, PermissionType... permissions) throws Exception
    {
        // the backend's RemoteLogin hands the session over by Java serialization
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(new Session(new GUID(), timeout, permissions));
        }
        // All fields of the copy are serialized, so its permissions and validUntil match the
        // original.
        Session session = (Session) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        SessionManager.getInstance().registerWithThreadContext(session);
        return session;
    }

    /**
     * fail() throws an AssertionError, which this catch does not take, so only a refusal lets the
     * method return.
     */
    private static void assertRefused(GUID id, PermissionType... permissions)
    {
        try
        {
            SessionManager.checkSession(id, permissions);
            fail("accepted " + id);
        }
        catch (AuthorizationException e)
        {
            assertNotNull(e.getMessage());
        }
    }

    @Test
    public void registeredSessionPasses() throws Exception
    {
        Session session = login(60000, READ);
        SessionManager.checkSession(session.getId());
        // Expects a separately built PermissionType "read" to match the session's READ.
        SessionManager.checkSession(session.getId(), new PermissionType("read"));
    }

    @Test
    public void unknownExpiredOrUnderPrivilegedSessionIsRefused() throws Exception
    {
        Session session = login(60000, READ);
        assertRefused(new GUID());
        // One missing permission refuses the session even though READ is present.
        assertRefused(session.getId(), READ, new PermissionType("write"));
        Session expired = login(0, READ);
        assertFalse(expired.isValid());
        assertRefused(expired.getId());
    }

    @Test
    public void keepAliveExtendsSession() throws Exception
    {
        // Timeline: the 2000 ms session is extended to about 3200 ms at 1200 ms and to about 4400
        // ms at 2400 ms, so it is still valid at 3600 ms. Without both extensions it would have
        // expired at 2000 ms.
        Session session = login(2000, READ);
        Thread.sleep(1200);
        SessionManager.getInstance().keepSessionAlive();
        Thread.sleep(1200);
        SessionManager.getInstance().keepSessionAlive(session.getId());
        Thread.sleep(1200);
        assertTrue(session.isValid());
        SessionManager.checkSession(session.getId(), READ);
    }
}
