/*
 * Runs one javax.servlet Servlet for each request this handler receives and sends what it
 * produced. createResponse returns a Response whose writeData wraps the de.bramezo.http Request in
 * a RequestFacade and collects output in a BufferedResponse. Both go through PiServ.proxy as
 * HttpServletRequest and HttpServletResponse, and the servlet's service runs with the servlet's
 * class loader as the thread's context loader. When service returns, the buffered status, headers
 * and body are copied to the Response, with a Content-Length computed from the body. Sessions are
 * held in one static map shared by every instance and looked up by the request's session id, and
 * setServlet must be called before the first request.
 */
package de.bramezo.piserv;

import de.bramezo.http.AbstractContentHandler;
import de.bramezo.http.Request;
import de.bramezo.http.Response;
import de.bramezo.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ReadListener;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Answers the paths of its url-patterns with one servlet. The servlet writes into a buffer, which is
 * sent with its status and headers when service returns.
 */
class ServletContentHandler extends AbstractContentHandler
{
    private static final Log LOG = Log.getLogger(ServletContentHandler.class);

    /**
     * Finds a charset parameter anywhere after a semicolon, in any case, with an optional opening
     * quote. The value ends at a quote or semicolon: "text/plain; charset=\"UTF-8\"" gives UTF-8,
     * and "text/html;Charset=utf-8;x" gives utf-8.
     */
    private static final Pattern CHARSET = Pattern.compile("(?i);\\s*charset=\"?([^\";]+)");

    /** The HttpSessions by the id of HttpServer's picoHttpSession cookie. */
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<String, Session>();

    /**
     * Null until setServlet is called, so writeData needs it set first.
     */
    private Servlet servlet;

    void setServlet(Servlet servlet)
    {
        this.servlet = servlet;
    }

    @Override
    public Response createResponse(Request request, OutputStream out)
    {
        return new Response(request, out)
        {
            @Override
            public void writeData() throws IOException
            {
                // A new buffer for each request, so nothing reaches the socket while service runs.
                // Status and headers can therefore still change after body bytes are written.
                BufferedResponse response = new BufferedResponse();
                Thread thread = Thread.currentThread();
                ClassLoader loader = thread.getContextClassLoader();
                // Class lookups through the context loader inside the servlet resolve against the
                // servlet's own classes. The finally block puts the worker thread's previous
                // loader back even when service throws.
                thread.setContextClassLoader(servlet.getClass().getClassLoader());
                try
                {
                    // Each request gets a fresh facade over the same Request, and both facades are
                    // handed over only as proxies of the servlet interfaces.
                    servlet.service(PiServ.proxy(HttpServletRequest.class, new RequestFacade(getRequest())),
                                    PiServ.proxy(HttpServletResponse.class, response));
                }
                catch (ServletException | RuntimeException e)
                {
                    // IOException is not caught here, so it leaves writeData without any reply
                    // being written.
                    LOG.error("", e);
                    // Drops whatever the servlet already buffered, headers included, so a failed
                    // request answers 500 with an empty body.
                    response.reset();
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
                finally
                {
                    thread.setContextClassLoader(loader);
                }
                // getBody flushes the writer first, so text printed through getWriter is counted
                // too.
                byte[] body = response.getBody();
                // For example, status 404 gives "404 Not Found", while a status outside the reason
                // table such as 302 gives "302 " with an empty reason.
                setReturnCode(response.status + " " + reason(response.status));
                for (Map.Entry<String, String> header : response.headers.entrySet())
                {
                    setHeader(header.getKey(), header.getValue());
                }
                // Written after the copied headers and taken from the bytes actually buffered,
                // whatever length the servlet declared.
                setHeader("Content-Length", "" + body.length);
                getOutput().write(body);
            }
        };
    }

    /**
     * Only the six statuses listed have a reason phrase, and every other status maps to the empty
     * string.
     */
    private static String reason(int status)
    {
        switch (status)
        {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            default: return "";
        }
    }

    /** The charset parameter of a content type, or null. */
    static String charset(String contentType)
    {
        // A missing content type is matched as the empty string, so the result is null rather than
        // an exception.
        Matcher matcher = CHARSET.matcher(contentType == null ? "" : contentType);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The HttpServletRequest over a Request of de.bramezo.http. */
    static class RequestFacade
    {
        private final Request request;

        RequestFacade(Request request)
        {
            this.request = request;
        }

        public String getMethod()
        {
            return request.getMethod();
        }

        public String getProtocol()
        {
            return request.getProtocol();
        }

        public String getHeader(String name)
        {
            return request.getHeader(name);
        }

        public String getContentType()
        {
            return request.getHeader("content-type");
        }

        public String getCharacterEncoding()
        {
            return charset(getContentType());
        }

        /**
         * A request without a body stream gets an empty one, so a servlet that reads the body sees
         * end of stream at once. Each call wraps the same underlying stream again.
         */
        public ServletInputStream getInputStream()
        {
            InputStream in = request.getInputStream();
            return new Input(in == null ? new ByteArrayInputStream(new byte[0]) : in);
        }

        public String getContextPath()
        {
            // The web application is served at the root, so getRequestURI is the whole path below
            // the host.
            return "";
        }

        public String getRequestURI()
        {
            return request.getPath();
        }

        public String getParameter(String name)
        {
            return request.getParameter(name);
        }

        public HttpSession getSession()
        {
            return getSession(true);
        }

        public HttpSession getSession(boolean create)
        {
            String id = request.getSessionId();
            // computeIfAbsent gives concurrent requests with the same id one shared Session. With
            // create false, an unknown id yields null and no session is created.
            Session session = create ? SESSIONS.computeIfAbsent(id, k -> new Session()) : SESSIONS.get(id);
            // Each call makes a new proxy, but every proxy for one id works on the same attribute
            // map.
            return session == null ? null : PiServ.proxy(HttpSession.class, session);
        }
    }

    /** The HttpServletResponse: status, headers and body are kept until service returns. */
    static class BufferedResponse
    {
        /**
         * Stays 200 unless the servlet sets a status, calls sendError or reset, or writeData turns
         * a failure into 500.
         */
        private int status = HttpServletResponse.SC_OK;
        /**
         * Case-insensitive keys, so "content-type" and "Content-Type" share one entry and the last
         * value set wins.
         */
        private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        /**
         * Created on the first getWriter and kept until reset or sendError.
         */
        private PrintWriter writer;

        public void setStatus(int status)
        {
            this.status = status;
        }

        public void setHeader(String name, String value)
        {
            headers.put(name, value);
        }

        public void setContentType(String type)
        {
            setHeader("Content-Type", type);
        }

        public void setContentLength(int length)
        {
            setHeader("Content-Length", "" + length);
        }

        public ServletOutputStream getOutputStream()
        {
            // Every stream writes into the same body buffer as the writer. The writer buffers its
            // text, so stream bytes can come before earlier printed text until the writer is
            // flushed.
            return new Output(body);
        }

        public PrintWriter getWriter() throws IOException
        {
            if (writer == null)
            {
                // The charset is fixed when the writer is created, so the content type must be set
                // first. Setting "text/plain;charset=UTF-8" and then calling getWriter gives a
                // UTF-8 writer, and with no charset the writer uses ISO-8859-1. An unknown charset
                // name makes OutputStreamWriter throw UnsupportedEncodingException.
                String charset = charset(headers.get("Content-Type"));
                writer = new PrintWriter(new OutputStreamWriter(body, charset == null ? StandardCharsets.ISO_8859_1.name() : charset));
            }
            return writer;
        }

        public void reset()
        {
            status = HttpServletResponse.SC_OK;
            headers.clear();
            body.reset();
            // The old writer is dropped without a flush, so text still buffered in it is lost. The
            // next getWriter reads the charset again.
            writer = null;
        }

        public void sendError(int status)
        {
            sendError(status, null);
        }

        public void sendError(int status, String message)
        {
            // Clears the body but keeps the headers set so far.
            body.reset();
            writer = null;
            this.status = status;
            // With no message the body stays empty, and a 404 from sendError(404) ends right after
            // the header block.
            if (message != null)
            {
                setContentType("text/plain;charset=UTF-8");
                body.writeBytes(message.getBytes(StandardCharsets.UTF_8));
            }
        }

        /**
         * Meant to be called once, after service has returned.
         */
        byte[] getBody()
        {
            if (writer != null)
            {
                writer.flush();
            }
            return body.toByteArray();
        }
    }

    static class Session
    {
        /**
         * ConcurrentHashMap refuses null values, which is why setAttribute turns a null value into
         * a remove.
         */
        private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

        public Object getAttribute(String name)
        {
            return attributes.get(name);
        }

        public void setAttribute(String name, Object value)
        {
            if (value == null)
            {
                attributes.remove(name);
            }
            else
            {
                attributes.put(name, value);
            }
        }
    }

    /**
     * Only blocking reads are supported, and the non-blocking methods throw
     * UnsupportedOperationException.
     */
    static class Input extends ServletInputStream
    {
        private final InputStream in;

        Input(InputStream in)
        {
            this.in = in;
        }

        @Override
        public int read() throws IOException
        {
            return in.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            return in.read(b, off, len);
        }

        @Override
        public boolean isFinished()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isReady()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setReadListener(ReadListener listener)
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Writes pass straight to the wrapped stream. Only blocking writes are supported, and the
     * non-blocking methods throw UnsupportedOperationException.
     */
    static class Output extends ServletOutputStream
    {
        private final OutputStream out;

        Output(OutputStream out)
        {
            this.out = out;
        }

        @Override
        public void write(int b) throws IOException
        {
            out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            out.write(b, off, len);
        }

        @Override
        public boolean isReady()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setWriteListener(WriteListener listener)
        {
            throw new UnsupportedOperationException();
        }
    }
}
