/*
 * Exercises the RCP utility classes against real sockets, files and child processes. The helpers
 * pick a free port, send one HTTP/1.0 request, and retry a connection until the port accepts. The
 * tests cover HttpServer paths and restarts, and TcpProxyServer relaying, closing and bind
 * failure. They also cover GUID base 36 round trips, stream MD5, multipart parsing at the buffer
 * edge, ApplicationHandler output, FindFile, ClassUtilities in a child JVM, ObjectFactory,
 * ObjectLock and Date.
 */
package de.bramezo.util.rcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

import de.bramezo.util.GUID;
import de.bramezo.util.Utilities;
import de.bramezo.util.rcp.io.MultipartStreamFactory;

public class ToolsTest
{
    /**
     * Binding port 0 lets the system choose an unused port; the socket is closed again so the
     * server under test can bind the returned number.
     */
    private static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    /**
     * The blank line ends the request headers, and readAllBytes returns only when the server
     * closes the connection, so each reply must be followed by a close.
     */
    private static String get(int port, String path) throws Exception
    {
        try (Socket s = new Socket("localhost", port))
        {
            s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
            return new String(s.getInputStream().readAllBytes(), "UTF-8");
        }
    }

    private static Socket connect(int port) throws Exception
    {
        // i runs from 0 to 51, so there are 52 attempts and 51 pauses of 100 ms, about 5 seconds,
        // before the last ConnectException is rethrown.
        for (int i = 0; ; i++)
        {
            try
            {
                return new Socket("localhost", port);
            }
            catch (ConnectException e)
            {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void httpServerServesFilesAndSurvivesAnEmptyConnection() throws Exception
    {
        File root = Files.createTempDirectory("http").toFile();
        Files.write(new File(root, "a.txt").toPath(), "file content".getBytes());
        int port = freePort();
        HttpServer server = new HttpServer(root.toURI().toURL(), port);
        server.start();
        try
        {
            // A connection that sends nothing and closes; the request after it shows the server
            // still answers.
            new Socket("localhost", port).close();
            String reply = get(port, "/a.txt");
            // The reply is passed as the failure message, so a mismatch shows what came back.
            assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n"));
            assertTrue(reply.endsWith("file content"));
            // A path that climbs above the root with .. is answered 404 rather than served.
            assertTrue(get(port, "/../a.txt").startsWith("HTTP/1.1 404"));
            // A path ending in a slash names a folder and is answered 403.
            assertTrue(get(port, "/dir/").startsWith("HTTP/1.1 403"));
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void tcpProxyRelaysSeveralExchangesAndPassesClosesOn() throws Exception
    {
        // serves one connection at a time; the second answers one line and closes
        ServerSocket echo = new ServerSocket(0);
        Thread echoThread = new Thread(() -> {
            // Two connections are served one after the other; exceptions are swallowed inside the
            // loop so that a failing connection does not end the thread.
            for (int c = 0; c < 2; c++)
            {
                try (Socket s = echo.accept())
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    // For the first connection the loop reads until the client closes; for the
                    // second the update sets line to null, so one line is echoed and the try block
                    // closes the socket.
                    for (String line = in.readLine(); line != null; line = c == 0 ? in.readLine() : null)
                    {
                        out.println("echo " + line);
                    }
                }
                catch (Exception e)
                {
                }
            }
        });
        echoThread.start();
        int port = freePort();
        TcpProxyServer proxy = new TcpProxyServer("localhost", echo.getLocalPort(), port);
        proxy.start();
        Socket client = connect(port);
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
        PrintWriter out = new PrintWriter(client.getOutputStream(), true);
        // Three round trips on one connection must all get through the proxy.
        for (int i = 0; i < 3; i++)
        {
            out.println("line " + i);
            assertEquals("echo line " + i, in.readLine());
            // a pause longer than the proxy's select timeout
            Thread.sleep(300);
        }
        client.close();
        // the echo server only takes the next client once the proxy has passed the close on
        Socket second = new Socket("localhost", port);
        // The timeout makes a missing relay fail readLine instead of blocking the test.
        second.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(second.getInputStream()));
        new PrintWriter(second.getOutputStream(), true).println("again");
        assertEquals("echo again", in.readLine());
        // null means end of stream: the echo server's close reached this client through the proxy.
        assertEquals(null, in.readLine());
        second.close();
        echo.close();
        proxy.stop();
    }

    @Test
    public void guidBase36RoundTripKeepsSixteenBytes()
    {
        // The inputs include a leading zero byte, a set top bit, and the largest value with that
        // bit clear; each must come back with all sixteen bytes.
        for (String id : new String[] {"00112233-4455-6677-8899-aabbccddeeff",
            "ff80aabb-0000-0000-0000-000000000001", "7fffffff-ffff-ffff-ffff-ffffffffffff"})
        {
            assertEquals(id, GUID.fromBase36(GUID.fromString(id).toBase36()).toString());
        }
    }

    @Test
    public void md5OfAStreamIsTheMd5OfItsBytes() throws Exception
    {
        // 100000 bytes with values i * 31, cut to a byte, so that the sum of the array can be
        // compared with the sum of the stream.
        byte[] data = new byte[100000];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte)(i * 31);
        }
        assertEquals(Utilities.md5(data), RCPUtilities.md5(new ByteArrayInputStream(data)));
    }

    /** Each part as "value of header H|data"; the second part's boundary line lies at the given offset. */
    private static List<String> multipart(int boundaryAt) throws Exception
    {
        // head is 17 characters and data is 5 + (boundaryAt - 22), so head plus data is exactly
        // boundaryAt long and the CRLF before the second boundary starts there. data itself begins
        // with a "--" and a line break that must not be taken for a boundary.
        String head = "----xyz\r\nH: a\r\n\r\n", data = "a--\r\n" + "x".repeat(boundaryAt - 22);
        String body = head + data + "\r\n----xyz\r\nH: b\r\n\r\nsecond\r\n----xyz--\r\n";
        MultipartStreamFactory factory = new MultipartStreamFactory(new ByteArrayInputStream(body.getBytes()));
        List<String> parts = new ArrayList<String>();
        // getNextPart returns null once the closing boundary has been read.
        for (InputStream in = factory.getNextPart(); in != null; in = factory.getNextPart())
        {
            String part = new String(in.readAllBytes());
            // The header value keeps the space after the colon, giving " a"; the long first part
            // is shortened to "data" when it matches exactly.
            parts.add(factory.getParameter("H") + "|" + (part.equals(data) ? "data" : part));
        }
        return parts;
    }

    @Test(timeout = 20000)
    public void multipartPartsAroundTheBufferEnd() throws Exception
    {
        // the boundary line crosses the end of the 64 KB buffer; the headers after it end there
        for (int at : new int[] {65536 - 5, 65536 - 19})
        {
            // With 65531 the boundary line "----xyz" runs from 65533 past 65536. With 65517 the 19
            // characters of CRLF, boundary and headers of the second part end exactly at 65536.
            assertEquals(Arrays.asList(" a|data", " b|second"), multipart(at));
        }
    }

    @Test(timeout = 30000)
    public void applicationHandlerReadsMuchOutputOnEitherStream() throws Exception
    {
        PrintStream out = System.out, err = System.err;
        // Console output is silenced for the test and restored in finally.
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try
        {
            // seq prints the numbers 1 to 20000, one per line; output of this size stalls a child
            // whose pipe nobody drains, so the test shows that the handler reads it.
            ApplicationHandler handler = new ApplicationHandler("sh", null, "-c", "seq 20000");
            assertEquals(0, handler.execute(true));
            // Index 19999 is the last of the 20000 lines, so all output arrived.
            assertEquals("20000", handler.getOutput().get(19999));
            // The second run puts the same lines on the error stream and exits with 3, which
            // execute returns.
            handler.setParameter(new String[] {"-c", "seq 20000 >&2; exit 3"});
            assertEquals(3, handler.execute(true));
            assertEquals(20000, handler.getError().size());
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
    }

    @Test
    public void findFileSearchesAgainAfterFindingNothing() throws Exception
    {
        // The name is made unique by the nanosecond clock.
        File file = new File("/tmp", "findfile-" + System.nanoTime());
        file.createNewFile();
        try
        {
            FindFile.setStartSearchDepth(1);
            FindFile.setMaxSearchLevel(1);
            // The first search finds nothing; the second, for the existing file, must still search
            // and find it.
            assertNull(FindFile.getFile(file.getName() + "-missing", false));
            assertEquals(file, FindFile.getFile(file.getName(), false));
        }
        finally
        {
            file.delete();
        }
    }

    public static class ListClasses
    {
        public static void main(String[] args) throws Exception
        {
            // The arguments become the list given to visitClasses; the test below shows that a
            // class named there is not visited.
            ClassUtilities.visitClasses("", (f, c) -> System.out.println("VISIT " + c.getName()), Arrays.asList(args));
        }
    }

    @Test
    public void classUtilitiesVisitsTheWorkingFolderAndJarsAndSkipsMissingEntries() throws Exception
    {
        // The folder holding the compiled classes of ClassUtilities.
        File classes = new File(ClassUtilities.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> path = new ArrayList<String>(Arrays.asList(".", "missing", "missing.jar"));
        for (String p : System.getProperty("java.class.path").split(File.pathSeparator))
        {
            // That folder is left off the class path, so its classes are found only through "."
            // with the child's working directory set to it.
            if (!new File(p).getAbsoluteFile().equals(classes)) path.add(new File(p).getAbsolutePath());
        }
        // "missing" and "missing.jar" do not exist; exit code 0 shows they are skipped.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", String.join(File.pathSeparator, path),
            ListClasses.class.getName(), "org.junit.Assert").directory(classes).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor());
        // Date is reached through "." in the working folder.
        assertTrue(out.contains("VISIT de.bramezo.util.rcp.Date\n"));
        // Assume is found inside the JUnit jar.
        assertTrue(out.contains("VISIT org.junit.Assume\n"));
        // Assert was passed as an argument and is left out.
        assertFalse(out.contains("VISIT org.junit.Assert\n"));
    }

    @Test(timeout = 20000)
    public void tcpProxyClosesTheTargetConnectionWhenTheClientAborts() throws Exception
    {
        ServerSocket target = new ServerSocket(0);
        int port = freePort();
        TcpProxyServer proxy = new TcpProxyServer("localhost", target.getLocalPort(), port);
        proxy.start();
        Socket client = connect(port);
        // The proxy's connection to the target, seen from the target side.
        Socket relayed = target.accept();
        relayed.setSoTimeout(5000);
        client.getOutputStream().write("hello".getBytes());
        assertEquals('h', relayed.getInputStream().read());
        // Linger 0 makes close send a TCP reset instead of an orderly shutdown.
        client.setSoLinger(true, 0);
        client.close();
        // The bytes sent before the reset still arrive, and readAllBytes ends only because the
        // proxy closes its target connection; otherwise the 5 second timeout fails the read.
        assertEquals("ello", new String(relayed.getInputStream().readAllBytes()));
        relayed.close();
        target.close();
        proxy.stop();
    }

    @Test(timeout = 20000)
    public void tcpProxyServerEndsCleanlyWhenItsPortIsTaken() throws Exception
    {
        List<Throwable> uncaught = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions escaping any thread are collected instead of printed.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try (ServerSocket taken = new ServerSocket(0))
        {
            // The listen port is already bound, so the proxy cannot open it.
            TcpProxyServer proxy = new TcpProxyServer("localhost", 1, taken.getLocalPort());
            proxy.start();
            Thread.sleep(500);
            proxy.stop();
            // The bind failure must not escape the proxy's thread as an uncaught exception.
            assertEquals(new ArrayList<Throwable>(), uncaught);
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void objectFactoryKeepsTheMappingAndInstanceOfAnInterface()
    {
        // With this mapping, getInstance for the interface creates a StringBuilder.
        ObjectFactory.setClassMapping(CharSequence.class, StringBuilder.class);
        assertTrue(ObjectFactory.getInstance(this, CharSequence.class) instanceof StringBuilder);
        Runnable runnable = () -> {};
        ObjectFactory.registerInstance(this, Runnable.class, runnable);
        // A registered instance comes back as the same object, not a new one.
        assertSame(runnable, ObjectFactory.getInstance(this, Runnable.class));
    }

    @Test(timeout = 10000)
    public void objectLockWakesAWaiterWhenItsHolderUnlocksAll() throws Exception
    {
        ObjectLock lock = new ObjectLock();
        Object o = new Object();
        lock.lock(o);
        Thread waiter = new Thread(() -> lock.lock(o));
        // A daemon thread, so a waiter that never wakes cannot keep the JVM running.
        waiter.setDaemon(true);
        waiter.start();
        while (waiter.getState() != Thread.State.WAITING) Thread.sleep(10);
        // Releases every lock the main thread holds; the waiter must then get o and end.
        lock.unlockAllCurrentThread();
        waiter.join(3000);
        assertFalse(waiter.isAlive());
    }

    @Test
    public void httpServerStartsAgainAfterStop() throws Exception
    {
        int port = freePort();
        HttpServer server = new HttpServer(Files.createTempDirectory("http").toUri().toURL(), port);
        server.start();
        // Start, stop and start again on the same port; the 404 for a missing file shows the
        // second start serves.
        server.stop();
        server.start();
        try
        {
            assertTrue(get(port, "/none.txt").startsWith("HTTP/1.1 404"));
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void dateGetTimeIsMidnight()
    {
        new Date();
        // The number is read as year, month and day digits; GregorianCalendar counts months from
        // 0, so its 9 is the tenth month, and getTime must give that day's midnight.
        assertEquals(new GregorianCalendar(2001, 9, 3).getTimeInMillis(), new Date(20011003).getTime());
    }
}
