/*
 * Starts a real HttpServer on a free local port and checks servlet serving end to end by sending
 * raw HTTP text over sockets. start writes a one-port configuration, loads the web application
 * through PiServ.loadWebApp onto the single virtual server, and adds a FileContentHandler for
 * static files below webapp/war. Hello and GreetImpl record their init calls in the shared INITS
 * list, which the tests read back to check start order and resource lookup. The tests cover GET
 * and POST on a plain servlet, a GWT RPC call, session cookies, URL patterns, sendError, 405 and
 * the 500 reply for a failing RPC method.
 */
package de.bramezo.piserv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.bramezo.http.HttpServer;
import de.bramezo.http.VirtualServer;
import de.bramezo.http.file.FileContentHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

/** Runs in src/test/work, whose webapp/war/WEB-INF/web.xml maps the two servlets below. */
public class PiServTest
{
    /**
     * Lives for the whole class and holds the generated webconfig.xml.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled once while the server starts and never cleared, so the exact-list assertion relies on
     * each servlet being initialised exactly once.
     */
    static final List<String> INITS = new ArrayList<String>();

    private static HttpServer server;

    private static int port;

    /** GET: the greeting, the path and the session attribute "last"; POST: stores the body as "last". */
    public static class Hello extends HttpServlet
    {
        @Override
        public void init() throws ServletException
        {
            try
            {
                // The entry is the servlet name followed by three booleans: index.html found,
                // none.html null as a URL, and none.html null as a stream. "hellotruetruetrue"
                // means all three checks held.
                INITS.add(getServletName() + (getServletContext().getResource("/index.html") != null)
                          + (getServletContext().getResource("/none.html") == null)
                          + (getServletContext().getResourceAsStream("/none.html") == null));
            }
            catch (IOException e)
            {
                throw new ServletException(e);
            }
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            // Written before the branch so the tests can see that sendError and reset both discard
            // it.
            resp.getOutputStream().write("partial".getBytes());
            if (req.getParameter("error") != null)
            {
                // Called without a message, so the reply body is empty.
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            resp.reset();
            resp.setContentType("text/plain;charset=UTF-8");
            // getSession() creates a session when the request has none, and "last" is null until a
            // POST on the same session stores it.
            resp.getWriter().print(getInitParameter("greeting") + " " + req.getRequestURI() + " last=" + req.getSession().getAttribute("last"));
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            // The body is read fully and decoded as UTF-8, and creating the session here makes the
            // reply carry the session cookie.
            req.getSession().setAttribute("last", new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            resp.getOutputStream().write("stored".getBytes());
        }
    }

    public interface Greet extends RemoteService
    {
        String greet(String name);
    }

    public static class GreetImpl extends RemoteServiceServlet implements Greet
    {
        @Override
        public void init() throws ServletException
        {
            INITS.add(getServletName());
        }

        @Override
        public String greet(String name)
        {
            // The exception escapes greet, and the test expects it to come back as a 500 with
            // GWT's generic failure text.
            if (name.equals("boom"))
            {
                throw new IllegalStateException(name);
            }
            return "Hi " + name;
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        // Binding port 0 lets the system choose a free port, which is released again so the server
        // can bind it.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        File config = tmp.newFile("webconfig.xml");
        // One virtual server and two worker threads on the chosen port.
        Files.writeString(config.toPath(), "<webserver port=\"" + port + "\" threadCount=\"2\"><virtualserver/></webserver>");
        server = new HttpServer();
        server.loadConfiguration(config.toURI().toURL());
        // as de.bramezo.solar.app.Server does
        VirtualServer vserver = server.getVirtualServers().get(0);
        PiServ.loadWebApp(vserver);
        FileContentHandler fhandler = new FileContentHandler();
        // Relative to the working directory, so the static files come from webapp/war.
        fhandler.setParameter("baseDir", "webapp/war");
        // Matches every path, and this handler is added after the web application's handlers.
        fhandler.addPattern(Pattern.compile(".*"));
        fhandler.init();
        vserver.addContentHandler(fhandler);
        // the worker threads inherit a context class loader that cannot see the servlets' classes
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // A loader with no URLs and a null parent sees only the bootstrap classes.
        thread.setContextClassLoader(new URLClassLoader(new URL[0], null));
        server.startAsThread();
        // Restored at once, so only the threads started by startAsThread get the restricted
        // loader.
        thread.setContextClassLoader(loader);
    }

    @AfterClass
    public static void stop()
    {
        server.stop();
    }

    private static String send(String request) throws Exception
    {
        // The server starts on its own thread, so refused connections are retried every 100 ms.
        // After 51 failed attempts, about five seconds, the last IOException is thrown.
        for (int i = 0;; i++)
        {
            try (Socket socket = new Socket("localhost", port))
            {
                socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads until the server closes the connection, so each request uses its own
                // socket.
                socket.getInputStream().transferTo(out);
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

    private static String post(String path, String headers, String body) throws Exception
    {
        // Content-Length counts UTF-8 bytes, not characters, so non-ASCII bodies still get the
        // right length.
        return send("POST " + path + " HTTP/1.1\r\n" + headers + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body);
    }

    private static String rpc(String name) throws Exception
    {
        // A GWT RPC request body that names Greet.greet with the given argument. Its permutation
        // name matches the X-GWT-Permutation header sent in rpc.
        String body = "7|0|6|http://localhost/app/|ABCDEF|" + Greet.class.getName() + "|greet|java.lang.String/2004016611|" + name + "|1|2|3|4|1|5|6|";
        return post("/app/greet", "Content-Type: text/x-gwt-rpc; charset=utf-8\r\nX-GWT-Permutation: ABCDEF\r\n", body);
    }

    @Test
    public void servletsAnswerGetAndPostBesideStaticFiles() throws Exception
    {
        // The query string is not part of the URI, so the reply shows "/hello/x" only.
        String reply = send("GET /hello/x?name=a HTTP/1.1\r\n\r\n");
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(reply, reply.endsWith("\r\n\r\nhello /hello/x last=null"));
        reply = rpc("World");
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(reply, reply.endsWith("\r\n\r\n//OK[1,[\"Hi World\"],0,7]"));
        reply = send("GET /index.html HTTP/1.1\r\n\r\n");
        // A path outside the servlet mappings falls through to the static file handler.
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n") && reply.endsWith("\r\n\r\nstatic page"));
    }

    @Test
    public void sessionAttributeReachesTheNextRequestWithTheCookie() throws Exception
    {
        String reply = post("/hello", "", "abc");
        assertTrue(reply, reply.endsWith("\r\n\r\nstored"));
        // Matches the header name in lower case, as the server writes it, and keeps the name=value
        // pair to send back as a cookie.
        Matcher m = Pattern.compile("set-cookie: (picoHttpSession=[^;]+)").matcher(reply);
        assertTrue(reply, m.find());
        // The cookie selects the session from the POST, so its stored body comes back. Without the
        // cookie, the next request sees a fresh session.
        assertTrue(send("GET /hello HTTP/1.1\r\nCookie: " + m.group(1) + "\r\n\r\n").endsWith("last=abc"));
        assertTrue(send("GET /hello HTTP/1.1\r\n\r\n").endsWith("last=null"));
    }

    @Test
    public void startOrderUrlPatternsAndErrors() throws Exception
    {
        // load-on-startup 1 before 2; resources below webapp/war, null when absent
        assertEquals("[greet, hellotruetruetrue]", INITS.toString());
        // The test expects this path to reach Hello through the web.xml mapping.
        assertTrue(send("GET /a/b.do HTTP/1.1\r\n\r\n").endsWith("hello /a/b.do last=null"));
        // A name that only starts with "hello" is not mapped, and the reply is 404.
        assertTrue(send("GET /helloX HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 Not Found"));
        // sendError drops what was written before
        String reply = send("GET /hello?error=1 HTTP/1.1\r\n\r\n");
        // The 404 reply ends right after the header block, so the "partial" bytes were dropped.
        assertTrue(reply, reply.startsWith("HTTP/1.1 404 Not Found\r\n") && reply.endsWith("\r\n\r\n"));
        // A GET sent to the RPC servlet is answered with 405, as the test expects.
        assertTrue(send("GET /app/greet HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 405 Method Not Allowed\r\n"));
        reply = rpc("boom");
        assertTrue(reply, reply.startsWith("HTTP/1.1 500 Internal Server Error\r\n"));
        assertTrue(reply, reply.endsWith("\r\n\r\nThe call failed on the server; see server log for details"));
    }
}
