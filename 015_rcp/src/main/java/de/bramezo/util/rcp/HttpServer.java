/*
 * Serves resources found below a root URL over a minimal HTTP/1.1 protocol, one connection at a
 * time on a single background thread. start opens the listening socket and launches HttpThread,
 * which polls the running flag between short accept timeouts and hands each accepted socket to
 * handleRequest. handleRequest reads only the request line, refuses paths ending in "/" with 403,
 * and otherwise streams the resource at root plus path, typed through the shared MimeTypeMap, or
 * answers 404. stop clears the flag and waits for the thread, which closes the server socket on
 * its way out so the port can be opened again.
 */
package de.bramezo.util.rcp;

import de.bramezo.log.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;

public class HttpServer
{
    /** Logger for this class */
    private static final Log LOG = Log.getLogger(HttpServer.class.getName());

    /**
     * Created anew by each start and closed only by HttpThread when its loop ends.
     */
    private ServerSocket serverSocket;
    /**
     * Written by start and stop and read by the server thread, which checks it again after every
     * accept timeout.
     */
    private boolean running;
    private URL root;
    /**
     * Both constructors overwrite this default with their argument.
     */
    private int port = 4776;
    private static MimeTypeMap fileTypeMap = MimeTypeMap.getInstance();
    private HttpThread serverThread;

    public HttpServer(int port)
    {
        this(null, port);
    }

    /**
     * Expects the root URL in args[0] and the port in args[1]; start returns at once and the
     * server thread keeps running.
     */
    public static void main(String[] args) throws NumberFormatException, IOException
    {
        HttpServer server = new HttpServer(new URL(args[0]), Integer.parseInt(args[1]));
        server.start();
    }
    
    public HttpServer(URL root, int port)
    {
        this.root = root;
        this.port = port;
    }
    
    public void start() throws IOException
    {
        // A second start while the server runs does nothing.
        if(!running)
        {
            serverSocket = new ServerSocket(port);
            // Makes accept return every 200 ms so the loop sees running turn false; stop therefore
            // waits about that long plus any request in progress.
            serverSocket.setSoTimeout(200);
            running = true;
            serverThread = new HttpThread();
            serverThread.start();
        }
    }

    /**
     * Requires a prior start, since it reads serverThread.
     */
    public void stop()
    {
        running = false;
        // Busy-wait until the server thread has finished
        while(serverThread.isAlive())
        {
        }
        serverThread = null;
    }

    protected void handleRequest(Socket socket) throws IOException
    {
        InputStream ins = socket.getInputStream();
        OutputStream outs = new BufferedOutputStream(socket.getOutputStream());
        BufferedReader in = new BufferedReader(new InputStreamReader(ins));
        // Only the request line is read; headers and any body are ignored.
        String requestLine = in.readLine();
        if(requestLine == null)
        {
            // The client sent nothing
            socket.close();
            return;
        }
        // For "GET /img/a.png HTTP/1.1" the uri is "/img/a.png"; a query string stays part of it.
        String uri = getUri(requestLine);
        // Paths naming a directory get no listing, only a 403.
        if(uri.endsWith("/"))
        {
            writePermissionDenied(uri, outs);
        }
        else
        {
            InputStream dataIn = getDataInputStream(uri);
    
            if(dataIn != null)
            {
                // Chosen from the text after the last dot of the request path.
                String mimeType = fileTypeMap.getMimeType(uri);
                // No Content-Length is sent, so the body ends when the connection is closed below.
                String header = "HTTP/1.1 200 OK\r\n" + "Content-Type: " + mimeType + "\r\n\r\n";
                outs.write(header.getBytes());
                RCPUtilities.copy(dataIn, outs);
                dataIn.close();
            }
            else
            {
                writeError(uri, outs);
            }
        }
        // Closing the buffered stream flushes the body before the socket closes.
        outs.close();
        in.close();
        socket.close();
    }

    private void writeError(String uri, OutputStream outs) throws IOException
    {
        // Content-Length 23 is the byte count of "<h1>File Not Found</h1>": 4 + 14 + 5.
        String errorText = "HTTP/1.1 404 File Not Found\r\n" + "Content-Type: text/html\r\n" + "Content-Length: 23\r\n" + "\r\n" + "<h1>File Not Found</h1>";
        outs.write(errorText.getBytes());
    }

    private void writePermissionDenied(String uri, OutputStream outs) throws IOException
    {
        // Content-Length 26 is the byte count of "<h1>Permission denied</h1>": 4 + 17 + 5.
        String errorText = "HTTP/1.1 403 Permission denied\r\n" + "Content-Type: text/html\r\n" + "Content-Length: 26\r\n" + "\r\n" + "<h1>Permission denied</h1>";
        LOG.info("Permission denied: " + uri);
        outs.write(errorText.getBytes());
    }

    /**
     * Returns null for a path that leaves the root, a malformed URL or a missing resource, which
     * handleRequest answers with 404; other IOExceptions reach HttpThread, which logs them.
     */
    protected InputStream getDataInputStream(String uri) throws IOException
    {
        InputStream result = null;
        if(!staysBelowRoot(uri))
        {
            LOG.info("Requested file could not be found: " + uri);
            return null;
        }
        String urlString = root + uri;
        try
        {
            URL url = new URL(urlString);
            result = url.openStream();
        }
        catch (MalformedURLException e)
        {
            LOG.error("Die Anfrage konnte nicht vom internen Webserver beantwortet werden.", e);
        }
        catch (FileNotFoundException e)
        {
            LOG.info("Requested file could not be found: " + uri);
        }
        return result;
    }

    /**
     * Percent-escapes are decoded first, so "/a/%2E%2E/b" becomes "/a/../b" and is rejected; a
     * path that fails to decode is rejected as well.
     */
    private static boolean staysBelowRoot(String uri)
    {
        String decoded;
        try
        {
            decoded = URLDecoder.decode(uri, "UTF-8");
        }
        catch (Exception e)
        {
            return false;
        }
        // Splits on both slash and backslash, so a ".." segment between either separator is
        // caught.
        for(String segment : decoded.split("[/\\\\]"))
        {
            if("..".equals(segment))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the second space-separated token of the request line.
     */
    protected String getUri(String requestString)
    {
        String[] split = requestString.split(" ");
        return split[1];
    }

    class HttpThread extends Thread
    {
        public HttpThread()
        {
            super("HttpServer");
        }

        @Override
        public void run()
        {
            while(running)
            {
                Socket socket = null;
                try
                {
                    // Blocks for at most the 200 ms timeout set in start.
                    socket = serverSocket.accept();
                }
                catch (SocketTimeoutException e)
                {
                    // Timeout lets the loop re-check the running flag
                }
                catch (IOException e1)
                {
                    // Any other accept failure is logged and the loop goes on.
                    LOG.error("Der interne Webserver konnte den Port nicht öffnen.", e1);
                }
                if(socket != null)
                {
                    try
                    {
                        // Gives each client a 10 s read timeout; a stalled client ends in
                        // SocketTimeoutException, which the IOException branch below catches.
                        socket.setSoTimeout(10000);
                        handleRequest(socket);
                    }
                    catch (SocketException e2)
                    {
                        LOG.warn("Socket error:" + e2.getMessage());
                    }
                    catch(IOException e)
                    {
                        LOG.error("Die Daten konnte nicht vom internen Webserver verarbeitet werden.", e);
                    }
                }
            }
            // Frees the port, so the server can be started again.
            try
            {
                serverSocket.close();
            }
            catch (IOException e)
            {
                LOG.error("", e);
            }
        }
    }

    /**
     * @return the root
     */
    public URL getRoot()
    {
        return root;
    }

    /**
     * @param root the root to set
     */
    public void setRoot(URL root)
    {
        // Affects only requests handled after the change.
        this.root = root;
    }
}
