package de.bramezo.verein.gwt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.bramezo.http.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.verein.VereinStub;

/**
 * The club servlets of the stand-in's web.xml, called as a GWT client calls them (hand-made GWT RPC
 * requests, legacy serialization policy). Runs in target/work, which holds a copy of the stand-in's
 * webapp/ and users.properties.
 */
public class ClubServletsTest
{
    /**
     * Module base URL and strong name, the first two strings of every request's string table; the
     * strong name matches the X-GWT-Permutation header sent with each call.
     */
    private static final String B = "http://localhost/verein/|HAND";
    /**
     * String table of a login(String, char[]) call, lacking its seventh string, the user name,
     * which login appends. The tokens that follow it are: references 1 to 4 for module, strong
     * name, interface and method; 2 parameters of types 5 and 6; the user as string 7; and a char
     * array of type 6 followed by its length and char codes.
     */
    private static final String LOGIN = "7|" + B + "|de.bramezo.authentication.gwt.GwtRemoteLogin|login|java.lang.String/2004016611|[C/2871596207|";
    /**
     * recoverSession takes no parameters; the leading 4 is the number of strings in the table.
     */
    private static final String RECOVER = "4|" + B + "|de.bramezo.authentication.gwt.GwtRemoteLogin|recoverSession|1|2|3|4|0|";
    /**
     * findMitglieder with a single Mitglied argument, given by its type reference 5 and no further
     * tokens.
     */
    private static final String FIND = "5|" + B + "|de.bramezo.verein.gwt.GwtVereinService|findMitglieder|de.bramezo.verein.Mitglied/1780961447|1|2|3|4|1|5|5|";
    /**
     * store with four parameters (Mitglied, List, FunctionHistoryEntry, FunctionHistoryEntry),
     * passed as a Mitglied, an ArrayList of size 0 and two nulls, the trailing zeros.
     */
    private static final String STORE = "8|" + B + "|de.bramezo.verein.gwt.GwtVereinService|store|de.bramezo.verein.Mitglied/1780961447|java.util.List|"
        + "de.bramezo.verein.funktionen.FunctionHistoryEntry|java.util.ArrayList/4159755760|1|2|3|4|4|5|6|7|7|5|8|0|0|0|";
    /**
     * Start of the reply when the servlet throws a RemoteException, which is what a call made
     * without a logged-in session gets.
     */
    private static final String NO_SESSION = "//EX[2,1,[\"de.bramezo.util.RemoteException/";

    private static HttpServer server;
    private static int port;
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeClass
    public static void start() throws Exception
    {
        int remotePort;
        // Both sockets are open at the same time, so the two ports differ.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0))
        {
            remotePort = a.getLocalPort();
            port = b.getLocalPort();
        }
        // the localizer servlet copies this into the application configuration at start
        Files.writeString(Paths.get("webapp/war/webserver.properties"), "remoteserver.port=" + remotePort + "\n");
        // Starts both servers inside this JVM, so the java.io.tmpdir change in
        // reportIsCreatedAndDownloaded reaches the servlets.
        server = VereinStub.start(remotePort, port);
    }

    @AfterClass
    public static void stop()
    {
        server.stop();
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception
    {
        // Retries while the connection is refused, so a web server that is still starting is
        // waited for: 51 attempts, 100 ms apart, about 5 s in all, before the ConnectException is
        // rethrown.
        for (int i = 0;; i++)
        {
            try
            {
                return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
            }
            catch (java.net.ConnectException e)
            {
                if (i == 50)
                {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** A GWT RPC call in the HTTP session of the cookie (none: a new one); the answer's body. */
    private static String rpc(String cookie, String service, String payload) throws Exception
    {
        // Every body begins with serialization version 7 and flags 0, followed by the payload's
        // string count, its strings and its tokens.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/verein/" + service))
            .header("Content-Type", "text/x-gwt-rpc; charset=utf-8").header("X-GWT-Permutation", "HAND")
            .POST(HttpRequest.BodyPublishers.ofString("7|0|" + payload));
        // Without a cookie the servlet sees a new HTTP session, in which no login has happened.
        if (cookie != null)
        {
            request.header("Cookie", cookie);
        }
        return send(request).body();
    }

    /** Logs in and returns the session cookie, or null when no session was given. */
    private static String login(String user, String password) throws Exception
    {
        // Char array tokens are the length followed by each char code; for geheim this gives
        // 6|103|101|104|101|105|109|.
        StringBuilder chars = new StringBuilder(password.length() + "|");
        for (char c : password.toCharArray())
        {
            chars.append((int) c).append('|');
        }
        HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/verein/remotelogin"))
            .header("Content-Type", "text/x-gwt-rpc; charset=utf-8").header("X-GWT-Permutation", "HAND")
            .POST(HttpRequest.BodyPublishers.ofString("7|0|" + LOGIN + user + "|1|2|3|4|2|5|6|7|6|" + chars)));
        // A reply holding no Session object must be the null result, not an exception.
        if (!response.body().contains("de.bramezo.authentication.Session/"))
        {
            assertEquals("//OK[0,[],0,7]", response.body());
            return null;
        }
        // Keeps only the name=value part of the first Set-Cookie, dropping its attributes, so that
        // it can be sent back as a Cookie header.
        return response.headers().firstValue("set-cookie").get().split(";")[0];
    }

    /** The length of the list a GWT RPC answer holds: its tokens end with the length and the list's type. */
    private static int size(String reply)
    {
        // Takes the tokens between //OK[ and the string table. These are read backwards: the list
        // type, then its size, then the elements. For //OK[2,2,2,1,[ the tokens are 2,2,2,1, and
        // the second to last, 2, is the size. The trailing empty token is dropped by split.
        String[] tokens = reply.substring(5, reply.indexOf('[', 5)).split(",");
        return Integer.parseInt(tokens[tokens.length - 2]);
    }

    private static String guid(String reply)
    {
        // Finds the first GUID-shaped text in the reply (8-4-4-4-12 word characters); the
        // assertion message shows the reply when none is found.
        Matcher m = Pattern.compile("\\w{8}-\\w{4}-\\w{4}-\\w{4}-\\w{12}").matcher(reply);
        assertTrue(reply, m.find());
        return m.group();
    }

    @Test
    public void loginRecoverAndWrongPassword() throws Exception
    {
        // A wrong password and an unknown user both end in the null reply, because Login gives no
        // Session for either.
        assertEquals(null, login("admin", "falsch"));
        assertEquals(null, login("niemand", "geheim"));
        String cookie = login("admin", "geheim");
        // recoverSession returns the session kept in this cookie's HTTP session, including its
        // permission names; admin's must include writeMitglied.
        String reply = rpc(cookie, "remotelogin", RECOVER);
        assertTrue(reply, reply.contains("\"de.bramezo.verein.writeMitglied\""));
        // Two recoveries give the same session id, so recovering does not log in anew.
        assertEquals(guid(reply), guid(rpc(cookie, "remotelogin", RECOVER)));
        // another HTTP session has none to recover
        assertEquals("//OK[0,[],0,7]", rpc(null, "remotelogin", RECOVER));
    }

    @Test
    public void clubCallsNeedASessionAndStoringMembersTheWritePermission() throws Exception
    {
        // With no cookie there is no session, so the club call fails with the RemoteException.
        assertTrue(rpc(null, "GwtVereinService", FIND).startsWith(NO_SESSION));
        String admin = login("admin", "geheim");
        String found = rpc(admin, "GwtVereinService", FIND);
        assertTrue(found, found.startsWith("//OK["));
        // the lookup lists come from the back end
        assertEquals("//OK[2,2,2,1,[\"java.util.ArrayList/4159755760\",\"de.bramezo.verein.objects.Gruppe/228535400\"],0,7]",
                     rpc(admin, "GwtVereinService", "4|" + B + "|de.bramezo.verein.gwt.GwtVereinService|getAllGruppe|1|2|3|4|0|"));
        // The gast store must be refused, and the following search must still equal the earlier
        // one, so the refusal stored nothing.
        String gast = login("gast", "gast");
        String refused = rpc(gast, "GwtVereinService", STORE);
        assertTrue(refused, refused.startsWith("//EX[2,1,[\"de.bramezo.util.RemoteException/") && refused.contains(",\"\"]"));
        assertEquals(found, rpc(admin, "GwtVereinService", FIND));
        // A void method answers with no payload and an empty string table; after it, the same
        // search finds one member more.
        assertEquals("//OK[[],0,7]", rpc(admin, "GwtVereinService", STORE));
        assertEquals(size(found) + 1, size(rpc(admin, "GwtVereinService", FIND)));
        // Stores a Lehrgang in the same way and expects getAllLehrgang to list one more course.
        String lehrgaenge = "4|" + B + "|de.bramezo.verein.gwt.GwtVereinService|getAllLehrgang|1|2|3|4|0|";
        int stored = size(rpc(admin, "GwtVereinService", lehrgaenge));
        assertEquals("//OK[[],0,7]", rpc(admin, "GwtVereinService",
            "5|" + B + "|de.bramezo.verein.gwt.GwtVereinService|store|de.bramezo.verein.lehrgang.Lehrgang/4202277111|1|2|3|4|1|5|5|"));
        assertEquals(stored + 1, size(rpc(admin, "GwtVereinService", lehrgaenge)));
    }

    @Test
    public void userAndRoleAdministration() throws Exception
    {
        String service = "de.bramezo.authentication.gwt.GwtAuthenticationService";
        String users = "4|" + B + "|" + service + "|getUsers|1|2|3|4|0|";
        assertTrue(rpc(null, "GwtAuthenticationService", users).startsWith(NO_SESSION));
        String cookie = login("gast", "gast");
        // Login makes one User per user entry of the file, so two Users means users.properties
        // holds two users; a gast session may read them, as Login checks only the session.
        assertEquals("//OK[2,2,2,1,[\"java.util.ArrayList/4159755760\",\"de.bramezo.authentication.User/2165386101\"],0,7]",
                     rpc(cookie, "GwtAuthenticationService", users));
        // Login makes one Role per distinct permission name across all entries, so the file names
        // exactly one.
        assertEquals("//OK[2,1,1,[\"java.util.ArrayList/4159755760\",\"de.bramezo.authentication.Role/1545493328\"],0,7]",
                     rpc(cookie, "GwtAuthenticationService", "4|" + B + "|" + service + "|getRoles|1|2|3|4|0|"));
        // findUser matches any user name that contains the text; exactly one name contains adm.
        assertEquals("//OK[2,1,1,[\"java.util.ArrayList/4159755760\",\"de.bramezo.authentication.UserInfo/4000251796\"],0,7]",
                     rpc(cookie, "GwtAuthenticationService", "6|" + B + "|" + service + "|findUser|java.lang.String/2004016611|adm|1|2|3|4|1|5|6|"));
    }

    @Test
    public void reportIsCreatedAndDownloaded() throws Exception
    {
        String cookie = login("admin", "geheim");
        // createGeburtstagsListe with a Date and a HashMap holding TITEL; the reply is the name of
        // the written text file.
        String reply = rpc(cookie, "GwtVereinService", "10|" + B + "|de.bramezo.verein.gwt.GwtVereinService|createGeburtstagsListe|java.util.Date/3385151746|java.util.Map|"
            + "java.util.HashMap/1797211028|java.lang.String/2004016611|TITEL|Geburtstage 2024|1|2|3|4|2|5|6|5|Y4_aIwA|7|1|8|9|8|10|");
        Matcher m = Pattern.compile("^//OK\\[1,\\[\"(Geburtstagsliste\\d+\\.txt)\"\\],0,7\\]$").matcher(reply);
        assertTrue(reply, m.matches());
        String uri = "http://localhost:" + port + "/verein/content/" + m.group(1);
        // The file is fetched through the content servlet in the same HTTP session that created
        // it.
        HttpResponse<String> file = send(HttpRequest.newBuilder(URI.create(uri)).header("Cookie", cookie));
        assertEquals(200, file.statusCode());
        assertEquals("text/plain", file.headers().firstValue("content-type").get());
        assertTrue(file.body(), file.body().startsWith("Geburtstagsliste\nStichtag: ") && file.body().contains("\nTITEL: Geburtstage 2024\n"));
        // without a session: no body; outside java.io.tmpdir: 404
        assertEquals("", send(HttpRequest.newBuilder(URI.create(uri))).body());
        assertEquals(404, send(HttpRequest.newBuilder(URI.create(uri + "?file=/etc/hostname")).header("Cookie", cookie)).statusCode());
        // nor from a folder beside java.io.tmpdir whose name begins with its name
        File tmp = new File("tmp").getAbsoluteFile();
        File beside = new File(tmp + "-beside", "f.txt");
        beside.getParentFile().mkdirs();
        Files.writeString(beside.toPath(), "beside");
        String tmpdir = System.getProperty("java.io.tmpdir");
        // The servlets read this property in the same JVM; the finally block restores it for the
        // other tests.
        System.setProperty("java.io.tmpdir", tmp.getPath());
        try
        {
            assertEquals(404, send(HttpRequest.newBuilder(URI.create(uri + "?file=" + beside)).header("Cookie", cookie)).statusCode());
        }
        finally
        {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
    }

    @Test
    public void localizerReadsBundlesOfTheBackEnd() throws Exception
    {
        String load = "6|" + B + "|de.bramezo.util.gwt.GwtLocalizerService|loadLocalizer|java.lang.String/2004016611|";
        // the bundle of de.bramezo.gwt on the back end's class path
        String reply = rpc(null, "localizer", load + "/localization/de.bramezo.gwt|1|2|3|4|1|5|6|");
        assertTrue(reply, reply.startsWith("//OK[1,[\"error.title\\u003DError\\nerror.text\\u003DThe request failed"));
        // A bundle that does not exist yields an empty string, not an exception.
        assertEquals("//OK[1,[\"\"],0,7]", rpc(null, "localizer", load + "/localization/none|1|2|3|4|1|5|6|"));
    }

    @Test
    public void clientLogRecordsReachTheServerLog() throws Exception
    {
        List<LogRecord> records = new ArrayList<LogRecord>();
        Logger logger = Logger.getLogger("club.client");
        // Collects every record the club.client logger publishes, so the test sees what the
        // logging servlet passed on.
        Handler handler = new Handler()
        {
            public void publish(LogRecord record)
            {
                records.add(record);
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        };
        logger.addHandler(handler);
        String log = "8|" + B + "|com.google.gwt.logging.shared.RemoteLoggingService|logOnServer|java.util.logging.LogRecord/2492345967|";
        // logOnServer sends a LogRecord with level SEVERE, message boom and logger club.client;
        // its void reply is the null result.
        assertEquals("//OK[0,[],0,7]", rpc(null, "remote_logging", log + "SEVERE|boom|club.client|1|2|3|4|1|5|5|6|7|8|A|0|"));
        rpc(null, "remote_logging", log + "FINEST|quiet|club.client|1|2|3|4|1|5|5|6|7|8|A|0|");
        // Removed before the assertions, so a failing assertion cannot leave the handler on the
        // shared logger.
        logger.removeHandler(handler);
        // Only the SEVERE record is expected; the FINEST one must be filtered out by the logger's
        // level.
        assertEquals(1, records.size());
        assertEquals("SEVERE boom", records.get(0).getLevel() + " " + records.get(0).getMessage());
    }
}
