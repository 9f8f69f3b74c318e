/*
 * Starts one HttpServer from a generated XML configuration on a free port and sends raw HTTP over
 * sockets. The tests cover routing, file serving, sessions, request bodies and two helper classes.
 * The default virtual server puts the Echo handler before a catch-all file handler over folder a,
 * and a second virtual server with pattern other serves folder b. The server runs for the whole
 * class, so all tests share it. get retries because the server thread may not be listening yet.
 */
package de.bramezo.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpServerTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by all tests: created in start and stopped in stop.
     */
    private static HttpServer server;

    /**
     * A port the system reported free, released again before the server binds it.
     */
    private static int port;

    /** Answers with parameter a and the session id, or echoes a POST body. */
    public static class Echo extends AbstractContentHandler
    {
        @Override
        public Response createResponse(Request request, OutputStream out)
        {
            // A request with a body stream gets that body echoed back; otherwise the reply reports
            // parameter a and the session id, for example "a=1 sid=..." for GET /echo?a=1.
            return new Response(request, out)
            {
                @Override
                public void writeData() throws IOException
                {
                    setReturnCode(OK);
                    if (getRequest().getInputStream() != null)
                    {
                        copy(getRequest().getInputStream(), getOutput());
                    }
                    else
                    {
                        getOutput().write(("a=" + getRequest().getParameter("a") + " sid=" + getRequest().getSessionId()).getBytes());
                    }
                }
            };
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        File root = tmp.getRoot();
        new File(root, "a").mkdir();
        new File(root, "b").mkdir();
        write(new File(root, "a/index.html"), "site A");
        write(new File(root, "b/index.html"), "site B");
        write(new File(root, "secret.txt"), "secret");
        // The socket is only used to obtain a free port number and is closed at once.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        String fch = "<contenthandler class=\"de.bramezo.http.file.FileContentHandler\"><pattern regex=\".*\"/><param name=\"baseDir\" value=\"";
        File config = new File(root, "server.xml");
        // Echo's pattern is the exact path /echo, and the file handlers match every path.
        write(config, "<webserver port=\"" + port + "\" threadCount=\"2\"><virtualserver>"
                + "<contenthandler class=\"de.bramezo.http.HttpServerTest$Echo\"><pattern regex=\"/echo\"/></contenthandler>"
                + fch + new File(root, "a") + "\"/></contenthandler></virtualserver>"
                + "<virtualserver pattern=\"other\">" + fch + new File(root, "b") + "\"/></contenthandler></virtualserver></webserver>");
        server = new HttpServer();
        server.loadConfiguration(config.toURI().toURL());
        // Returns while the server runs on its own thread; get covers the delay until it accepts
        // connections.
        server.startAsThread();
    }

    @AfterClass
    public static void stop()
    {
        server.stop();
    }

    private static void write(File file, String text) throws IOException
    {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String get(String request) throws Exception
    {
        // Up to 51 attempts 100 ms apart, about five seconds in all, before the last connection
        // error is rethrown.
        for (int i = 0;; i++)
        {
            try (Socket socket = new Socket("localhost", port))
            {
                // The blank line that ends the header block is appended here, so callers pass only
                // the request line and headers, plus any body after an extra CRLF pair.
                socket.getOutputStream().write((request + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream in = socket.getInputStream();
                // Reads until the server closes the connection, so each reply is complete when it
                // is returned.
                in.transferTo(out);
                return out.toString("UTF-8");
            }
            catch (IOException e)
            {
                if (i == 50)
                {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void servesFilesByHostWithQueryParameters() throws Exception
    {
        String reply = get("GET /?x=1 HTTP/1.1\r\nHost: localhost:" + port);
        // The query string must not affect the file lookup: / still gives folder a's index.html.
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n"));
        // Header names come back in lower case.
        assertTrue(reply, reply.contains("content-type: text/html\r\n"));
        assertTrue(reply, reply.endsWith("\r\n\r\nsite A"));
        // The test expects host other to reach folder b, although the first virtual server has no
        // pattern and accepts any host.
        assertTrue(get("GET /index.html HTTP/1.1\r\nHost: other:" + port).endsWith("site B"));
        // the first added handler wins over the catch-all file handler; parameters are decoded
        assertTrue(get("GET /echo?b&a=x%20y HTTP/1.1\r\nHost: localhost").contains("\r\n\r\na=x y sid="));
    }

    @Test
    public void refusesMissingFilesAndPathsLeavingBaseDir() throws Exception
    {
        // Without a Host header the request still reaches a file handler and gets 404 for a
        // missing file.
        assertTrue(get("GET /missing.html HTTP/1.1").startsWith("HTTP/1.1 404 Not Found"));
        // The .. segment must be refused before the file outside folder a is read.
        String reply = get("GET /../secret.txt HTTP/1.1");
        assertTrue(reply, reply.startsWith("HTTP/1.1 403 Forbidden"));
        assertFalse(reply.contains("secret"));
    }

    @Test
    public void sessionCookieIsSetOnceAndReachesTheRequest() throws Exception
    {
        String reply = get("GET /echo?a=1 HTTP/1.1");
        // The cookie is set with Path=/ when the request carried none.
        Matcher m = Pattern.compile("set-cookie: picoHttpSession=([^;]+); Path=/\r\n").matcher(reply);
        assertTrue(reply, m.find());
        String sid = m.group(1);
        assertTrue(reply, reply.endsWith("a=1 sid=" + sid));
        // The session cookie is picked out among other cookies, and no new one is issued.
        reply = get("GET /echo?a=2 HTTP/1.1\r\nCookie: x=y; picoHttpSession=" + sid);
        assertFalse(reply, reply.contains("set-cookie"));
        assertTrue(reply, reply.endsWith("a=2 sid=" + sid));
    }

    @Test
    public void postWithoutLengthAndEmptyBodyStillAnswers() throws Exception
    {
        // No Content-Length counts as length 0, so Echo copies nothing and the reply ends at the
        // blank line.
        String reply = get("POST /echo HTTP/1.1");
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(reply, reply.endsWith("\r\n\r\n"));
        // Only the 5 declared bytes reach Echo; the two extra characters are not part of the body.
        assertEquals("hello", get("POST /echo HTTP/1.1\r\nContent-Length: 5\r\n\r\nhello!!").split("\r\n\r\n")[1]);
    }

    @Test
    public void skippingTheBodyStopsAtContentLength() throws Exception
    {
        // A limit of 5 over 7 bytes: skip 2 returns 2, skip 100 stops at the remaining 3, the
        // count reaches 5, and read gives -1 although the source still holds 2 bytes.
        MaxLengthInputStream in = new MaxLengthInputStream(new ByteArrayInputStream("hello!!".getBytes(StandardCharsets.UTF_8)), 5);
        assertEquals(2, in.skip(2));
        assertEquals(3, in.skip(100));
        assertEquals(5, in.getCount());
        assertEquals(-1, in.read());
    }

    @Test
    public void mimeTypesAlignedWithTabs() throws Exception
    {
        File dir = tmp.newFolder();
        // One line separates columns with tabs and the other with spaces, and both must parse;
        // html is listed before htm.
        write(new File(dir, "mimetypes.ext"), "text/html\t\t\t\t\thtml htm\napplication/json          json\n");
        // a loader that finds this mimetypes.ext before any other
        URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL(), MimeTypeMap.class.getProtectionDomain().getCodeSource().getLocation(),
            de.bramezo.log.Log.class.getProtectionDomain().getCodeSource().getLocation()}, null);
        // This class comes from the isolated loader and is not the one the server uses, so it is
        // created and called by reflection.
        Class<?> c = loader.loadClass(MimeTypeMap.class.getName());
        Object map = c.getConstructor().newInstance();
        // The reverse lookup is expected to give the first listed extension.
        assertEquals("html", c.getMethod("getFileExtension", String.class).invoke(map, "text/html"));
        assertEquals("json", c.getMethod("getFileExtension", String.class).invoke(map, "application/json"));
        assertEquals("text/html", c.getMethod("getMimeType", String.class).invoke(map, "a.htm"));
        // A name ending in a dot has an empty extension, which maps to null.
        assertEquals(null, c.getMethod("getMimeType", String.class).invoke(map, "a."));
        loader.close();
    }
}
