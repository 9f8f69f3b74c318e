/*
 * Runs a small blocking HTTP server. start opens a server socket on the configured port and hands
 * each accepted socket to insertIntoQueue, whose connections list is a queue shared with the
 * worker threads and guarded by its own monitor. Workers are created lazily, up to threadCount,
 * and block in getConnectionFromQueue. Each worker parses one request, lets the virtual servers
 * (newest first) build the Request and Response, attaches a session cookie, writes the response
 * and closes the socket. loadConfiguration has to run before start, because start reads the port
 * and the lookups read the virtual servers.
 */
package de.bramezo.http;

import de.bramezo.util.rcp.W3CDomUtils;
import de.bramezo.log.Log;
import de.bramezo.log.rcp.LogImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpServer implements Runnable
{
    private static final Log LOG = Log.getLogger(HttpServer.class);
    /**
     * Set by start and cleared by stop. The accept loop rechecks it after every accept or 100 ms
     * timeout, so stop takes effect within about that delay.
     */
    private boolean run;
    /**
     * Worker threads started so far. Entries are only added, in insertIntoQueue, and only while
     * fewer than threadCount exist.
     */
    private List<HttpThread> workers = new ArrayList<HttpThread>();
    /**
     * FIFO of accepted sockets waiting for a worker. The list is also the lock and wait/notify
     * monitor shared by insertIntoQueue and getConnectionFromQueue.
     */
    private List<Socket> connections = new ArrayList<Socket>();
    /**
     * Kept in configuration order. Both lookups scan it from the end, so when several entries
     * accept the same host and path, the one configured last wins.
     */
    private List<VirtualServer> vservers = new ArrayList<VirtualServer>();
    /**
     * Defaults to 9090 and can be overridden by the "port" attribute in loadConfiguration. It must
     * be set before start opens the socket, and CacheBuilder also uses it to fetch pages from this
     * server.
     */
    private int port = 9090;
    
    public enum METHOD
    {
        GET, POST
    }

    /**
     * Upper bound on worker threads. With the default of 1, all requests are served one after
     * another.
     */
    private int threadCount = 1;

    /**
     * Taken from the createCache system property in the constructor. Boolean.parseBoolean gives
     * true only for "true" in any case, and false when the property is unset.
     */
    private boolean createCache = false;

    /**
     * Maps each session id to itself. Entries are only added, in createResponse, when a new id is
     * created.
     */
    private Map<String, String> sessions = Collections.synchronizedMap(new HashMap<String, String>());

    public HttpServer()
    {
        createCache = Boolean.parseBoolean(System.getProperty("createCache"));
    }
    
    
    /**
     * Runs start on a new thread named "HTTP Server" so that the caller returns at once. An
     * IOException from start, such as the port already being in use, is only logged.
     */
    public void startAsThread()
    {
        Runnable runner = new Runnable()
        {
            
            @Override
            public void run()
            {
                try
                {
                    HttpServer.this.start();
                }
                catch (IOException ex)
                {
                    LOG.error("", ex);
                }
            }
        };
        Thread t = new Thread(runner, "HTTP Server");
        t.start();
    }

    /**
     * Blocks the calling thread until stop is called. If run is already true, the call returns
     * immediately, so a second call does not open a second socket.
     */
    public void start() throws IOException
    {
        if(!run)
        {
            run = true;
            ServerSocket serversocket = new ServerSocket(port);
            // Without the 100 ms accept timeout, accept would block until the next client arrived
            // and the loop could not see run turn false.
            serversocket.setSoTimeout(100);
            if(createCache)
            {
                // The CacheBuilder thread starts itself in its constructor and runs alongside the
                // accept loop below. That loop is what answers the requests the builder makes.
                new CacheBuilder();
            }
            while(run)
            {
                Socket socket = null;
                try
                {
                    // A SocketTimeoutException here only means that no client arrived within 100
                    // ms and is ignored. Any other IOException leaves start.
                    socket = serversocket.accept();
                    if(socket != null)
                    {
                        insertIntoQueue(socket);
                    }
                }
                catch (SocketTimeoutException e)
                {
                    
                }
            }
            serversocket.close();
        }
    }

    /**
     * Only ends the accept loop, within about 100 ms. It does not touch the worker threads.
     */
    public void stop()
    {
        run = false;
    }

    /**
     * Under the connections lock, starts one new worker per call while fewer than threadCount
     * exist. With threadCount 4, the first four connections each start a worker. Reads on the
     * queued socket then time out after 10 seconds of silence.
     */
    private void insertIntoQueue(Socket socket) throws SocketException
    {
        synchronized (connections)
        {
            if (workers.size() < threadCount)
            {
                HttpThread thread = new HttpThread("HttpThread " + (workers.size() + 1) );
                thread.start();
                workers.add(thread);
            }
            socket.setSoTimeout(10000);
            connections.add(socket);
            // Exactly one socket was added, so waking a single waiting worker is enough.
            connections.notify();
        }
    }

    /**
     * The first virtual server, scanning newest first, whose isAccepting matches the host header
     * and request path builds the response. If none matches, a plain Response is used, which keeps
     * its default 404 status. The session id is then taken from the cookie or newly created, and
     * stored on the request.
     */
    protected Response createResponse(Request request, OutputStream out)
    {
        Response response = null;
        for(int i = vservers.size() - 1; i >= 0; i--)
        {
            VirtualServer vserver = vservers.get(i);
            if(vserver.isAccepting(request.getHeader("host"), request.getRequestPath()))
            {
                response = vserver.createResponse(request, out);
                break;
            }
        }
        if(response == null)
        {
            response = new Response(request, out);
        }
        // The Cookie header is split on ";" and then on "=". For example, "a=1;
        // picoHttpSession=abc" yields "abc". The loop does not stop at a match, so the last
        // picoHttpSession value wins.
        String cookie = request.getHeader("cookie");
        String sessionid = null;
        if(cookie != null)
        {
            String[] cookies = cookie.split(";");
            for(int i = 0; i < cookies.length; i++)
            {
                String tmp[] = cookies[i].split("=");
                if("picoHttpSession".equals(tmp[0].trim()))
                {
                    sessionid = tmp[1].trim();
                }
            }
        }
        // Without a session cookie, a random UUID becomes the id. Path=/ makes the browser send it
        // back for every path on this host.
        if(sessionid == null)
        {
            sessionid = UUID.randomUUID().toString();
            sessions.put(sessionid, sessionid);
            response.setHeader("Set-Cookie", "picoHttpSession=" + sessionid + "; Path=/");
        }
        request.setSessionId(sessionid);
        return response;
    }

    /**
     * Uses the same newest-first scan as createResponse, so the request and the response for the
     * same host and path come from the same virtual server. The host is passed as null when the
     * request had no Host header.
     */
    protected Request createRequest(String host, String path)
    {
        for(int i = vservers.size() - 1; i >= 0; i--)
        {
            VirtualServer vserver = vservers.get(i);
            if(vserver.isAccepting(host, path))
            {
                return vserver.createRequest(path);
            }
        }
        return new Request();
    }

    /**
     * A worker loop that takes sockets from the queue. Each socket serves exactly one request and
     * is then closed, which matches the "Connection: close" header that Response sets.
     */
    class HttpThread extends Thread
    {
        private boolean run = true;
        
        public HttpThread(String name)
        {
            super(name);
        }
        
        @Override
        public void run()
        {
            super.run();
            while(run)
            {
                // Returns null after a wait that took no socket, so the loop just tries again.
                Socket socket = getConnectionFromQueue();
                if(socket != null)
                {
                    try
                    {
                        InputStream in = new BufferedInputStream(socket.getInputStream());
                        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
                        Request request = parseRequest(in);
                        Response response = null;
                        // If the first line is empty or missing, or the method is neither GET nor
                        // POST, no response is written and the socket is simply closed.
                        if(request != null && request.getMethod() != null)
                        {
                            response = createResponse(request, out);
                            // The first byte writeData writes goes through the response's stream,
                            // which sends the status line and headers first.
                            response.writeData();
                            // sends the status line and headers even when no body was written
                            response.getOutput().flush();
                        }
                        out.close();
                        in.close();
                    }
                    catch (Exception ex)
                    {
                        LOG.error("", ex);
                    }
                    finally
                    {
                        try
                        {
                            socket.close();
                        }
                        catch (IOException e)
                        {
                            LOG.error("Could not close Socket after processing error.", e);
                        }
                    }
                }
            }
        }
        
        /**
         * Splits a request line such as "GET /a?b=1 HTTP/1.1" at its first two spaces into path
         * "/a?b=1" and protocol "HTTP/1.1". It then reads headers until a blank line or end of
         * stream. A request line with fewer than two spaces makes substring throw, and the worker
         * logs that and closes the socket.
         */
        private Request parseRequest(InputStream in) throws IOException
        {
            String line = readLine(in);
            if(line == null || line.equals(""))
            {
                return null;
            }
            LOG.debug(line);
            String requestPath = null;
            String protocol = null;
            Map<String, String> headers = new HashMap<String, String>();
            METHOD method = getMethod(line);
            int index = line.indexOf(' ');
            int endIndex = line.indexOf(' ', index + 1);
            requestPath = line.substring(index + 1, endIndex);
            protocol = line.substring(endIndex + 1);
            line = readLine(in);
            while(line != null && !"".equals(line.trim()))
            {
                line.trim();
                index = line.indexOf(':');
                if(index > 0)
                {
                    // Header names are lowercased, so lookups must use lowercase names such as
                    // "host". A repeated header overwrites the earlier value.
                    String header = line.substring(0, index).trim().toLowerCase();
                    String value = line.substring(index + 1).trim();
                    headers.put(header, value);
                    LOG.debug(header+": "+value);
                }
                else
                {
                    LOG.warn("Illegal HEADER:" + line);
                }
                line = readLine(in);
            }
            String host = headers.get("host");
            Request request = createRequest(host, requestPath);
            request.setProtocol(protocol);
            request.setMethod(method);
            request.setRequestPath(requestPath);
            request.setHeaders(headers);
            // A non-null line means the blank line ending the headers was reached. Limiting a POST
            // body to its Content-Length makes reads end at the body's last byte instead of
            // waiting out the 10 s socket timeout.
            if(line != null)
            {
                if(METHOD.POST.toString().equalsIgnoreCase(request.getMethod()))
                {
                    int length = request.getContentLength();
                    request.setInputStream(new MaxLengthInputStream(in, length));
                }
            }
            // Everything after the first '?' is parsed into request parameters.
            String path = request.getRequestPath();
            index = path.indexOf('?');
            if(index >= 0)
            {
                parseParameter(request, path.substring(index + 1));
            }
            return request;
        }

        /**
         * Reads bytes up to '\n', decodes them as UTF-8 and trims, which also strips the '\r' of
         * CRLF. It returns null only when the stream ends before any byte. A socket timeout with
         * nothing read returns "" instead, which parseRequest treats as the end of the request or
         * headers.
         */
        public String readLine(InputStream inputStream)
                        throws IOException
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int c = 0;
            try
            {
                c = inputStream.read();
                while(c != '\n' && c != -1)
                {
                    byteArrayOutputStream.write(c);
                    c = inputStream.read();
                }
            }
            catch (SocketTimeoutException e)
            {
            }
            if (c == -1 && byteArrayOutputStream.size() == 0)
            {
                return null;
            }
            String line = byteArrayOutputStream.toString("UTF-8");
            return line.trim();
        }

        /**
         * Splits on '&' and each piece on its first '='. Only values are URL-decoded, with the
         * single-argument URLDecoder.decode using the platform charset. For "a=1&b=x%20y&c" this
         * gives a=1, b="x y" and c=null. An empty string adds nothing, because index starts equal
         * to its length.
         */
        private void parseParameter(Request request, String parameterString) throws IOException
        {
            int lastIndex = 0;
            int index = 0;
            while(index != parameterString.length())
            {
                index = parameterString.indexOf('&', lastIndex + 1);
                if(index < 0)
                {
                    index = parameterString.length();
                }
                String parameter = parameterString.substring(lastIndex, index);
                lastIndex = index + 1;
                String value = null;
                int index2 = parameter.indexOf('=');
                if(index2 >= 0)
                {
                    value = parameter.substring(index2 + 1);
                    value = URLDecoder.decode(value);
                    parameter = parameter.substring(0, index2);
                }
                request.addParameter(parameter, value);
                System.out.println(parameter + ": " + value);
            }
        }

        /**
         * Checks the prefix case-insensitively. Any other method, such as HEAD, gives null and
         * gets no response.
         */
        private METHOD getMethod(String line)
        {
            if(line.toUpperCase().startsWith("GET"))
            {
                return METHOD.GET;
            }
            else if(line.toUpperCase().startsWith("POST"))
            {
                return METHOD.POST;
            }
            return null;
        }
    }

    /**
     * Takes the oldest queued socket if there is one. Otherwise it waits for a notify and returns
     * null without taking anything, so the caller loops and checks again. An interrupt is logged
     * and also returns null.
     */
    public Socket getConnectionFromQueue()
    {
        Socket socket = null;
        synchronized (connections)
        {
            if(connections.size() > 0)
            {
                socket = connections.remove(0);
            }
            else
            {
                try
                {
                    connections.wait();
                }
                catch (InterruptedException ex)
                {
                    LOG.error("",ex);
                }
            }
        }
        return socket;
    }

    /**
     * Reads logging settings from config/log.config and server settings from server.xml, both
     * relative to the working directory. The server then runs on its own thread after main
     * returns.
     */
    public static void main(String[] args) throws Exception
    {
        try
        {
            LogImpl.loadConfiguration(new File("config/log.config").toURI().toURL());
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        HttpServer server = new HttpServer();
        server.loadConfiguration(new File("server.xml").toURI().toURL());
        server.startAsThread();
    }

    public int getThreadCount()
    {
        return threadCount;
    }

    /**
     * Only limits workers created afterwards. Lowering the value does not stop workers that are
     * already running.
     */
    public void setThreadCount(int threadCount)
    {
        this.threadCount = threadCount;
    }

    /**
     * Copies in 64 KiB chunks until read returns -1. Neither stream is closed here.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[65536];
        int count = in.read(buf);
        while(count >= 0)
        {
            out.write(buf, 0, count);
            count = in.read(buf);
        }
    }

    /**
     * Reads threadCount and port from the root element, then each virtualserver child with its
     * pattern. Every contenthandler child names a class that is created through its no-argument
     * constructor and given its regex patterns, name/value params and raw element before init is
     * called. Virtual servers are appended, so one that comes later in the file takes precedence,
     * and a second call adds duplicates.
     */
    public void loadConfiguration(URL url) throws Exception
    {
        Document doc = W3CDomUtils.read(url);
        String tmp = W3CDomUtils.getAttribute((Element) doc.getFirstChild(), "threadCount");
        if(tmp != null)
        {
            setThreadCount(Integer.parseInt(tmp));
        }
        tmp = W3CDomUtils.getAttribute((Element) doc.getFirstChild(), "port");
        if(tmp != null)
        {
            port = Integer.parseInt(tmp);
        }
        List<Node> virtualservers = W3CDomUtils.getChildsByName(doc.getFirstChild(), "virtualserver");
        for (Node node : virtualservers)
        {
            VirtualServer vserver = new VirtualServer(W3CDomUtils.getAttribute((Element) node, "pattern"));
            List<Node> chandlers = W3CDomUtils.getChildsByName(node, "contenthandler");
            for (Node n : chandlers)
            {
                Class<ContentHandler> clazz = (Class<ContentHandler>) Class.forName(W3CDomUtils.getAttribute((Element) n, "class"));
                ContentHandler handler = clazz.newInstance();
                List<Node> patterns = W3CDomUtils.getChildsByName(n, "pattern");
                for (Node pnode : patterns)
                {
                    handler.addPattern(Pattern.compile(W3CDomUtils.getAttribute((Element) pnode, "regex")));
                }
                List<Node> params = W3CDomUtils.getChildsByName(n, "param");
                for (Node pnode : params)
                {
                    handler.setParameter(W3CDomUtils.getAttribute((Element) pnode, "name"), W3CDomUtils.getAttribute((Element) pnode, "value"));
                }
                handler.setConfig((Element) n);
                handler.init();
                vserver.addContentHandler(handler);
            }
            vservers.add(vserver);
        }
    }

    /**
     * Loads server.xml and then runs start on the calling thread. Any failure, including one from
     * start, is logged under the configuration message.
     */
    @Override
    public void run()
    {
        try
        {
            loadConfiguration(new File("server.xml").toURI().toURL());
            start();
        }
        catch (Exception e)
        {
            LOG.error("Could not load main configuration file.", e);
        }
    }

    /**
     * A copy, so callers can change the list without affecting lookups. The VirtualServer objects
     * themselves are shared.
     */
    public List<VirtualServer> getVirtualServers()
    {
        return new ArrayList<VirtualServer>(vservers);
    }
    
    /**
     * Fetches every file under each handler's baseDir parameter from the running server and stores
     * the responses in a local "cache" directory.
     */
    class CacheBuilder extends Thread
    {
        public CacheBuilder()
        {
            start();
        }
        
        @Override
        public void run()
        {
            super.run();
            for(int i = 0; i < vservers.size(); i++)
            {
                VirtualServer vs = vservers.get(i);
                List<ContentHandler> handlers = vs.getContentHandlers();
                for (int x = 0; x < handlers.size(); x++)
                {
                    ContentHandler ch = handlers.get(x);
                    String baseDir = ch.getParameter("baseDir");
                    if(baseDir != null)
                    {
                        File dir = new File(baseDir);
                        // Every handler writes into the same "cache" directory, so files with the
                        // same relative path overwrite each other.
                        createCache(dir, new File("cache"));
                    }
                }
            }
        }

        private void createCache(File dir, File file)
        {
            file.mkdirs();
            Stack<File> files = new Stack<File>();
            files.push(dir);
            while(!files.isEmpty())
            {
                File f = files.pop();
                if(f.isDirectory())
                {
                    files.addAll(Arrays.asList((f.listFiles())));
                }
                else
                {
                    String name = f.getAbsolutePath().substring(dir.getAbsolutePath().length());
                    try
                    {
                        URL url = new URL("http://localhost:"+port+name);
                        InputStream in = url.openStream();
                        File outFile = new File("cache/"+name);
                        outFile.getParentFile().mkdirs();
                        FileOutputStream out = new FileOutputStream(outFile);
                        AbstractContentHandler.copy(in, out);
                        in.close();
                        out.close();
                    }
                    catch (Exception e)
                    {
                        LOG.error("",e);
                    }
                }
            }
        }
    }
}
