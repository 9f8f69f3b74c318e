/*
 * Builds an HTTP/1.1 response whose status line and headers are written lazily. The stream from
 * getOutput emits them, followed by a blank line, just before the first body byte or on the first
 * flush. Headers and the return code must therefore be set before anything is written, because
 * later changes are never sent. This class's writeData sends a single space as the body.
 */
package de.bramezo.http;

import de.bramezo.log.Log;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class Response
{
    private static final Log LOG = Log.getLogger(Response.class);
    private OutputStream out;
    private Request request;
    /**
     * Starts as NOT_FOUND, so a response that nobody sets reports 404.
     */
    private String returnCode = NOT_FOUND;
    public static final String OK = "200 OK";
    public static final String NO_CONTENT = "204 No Content";
    public static final String NOT_FOUND = "404 Not Found";
    private Map<String, String> headers = new HashMap<String, String>();
    protected String contentType;
    
    
    /**
     * The content type comes from the extension of the request path through MimeTypeMap. A request
     * without a path uses the type of "txt", and an unknown type falls back to text/plain.
     */
    public Response(Request request, OutputStream out)
    {
        this.out = new ResponseOutputStream(out);
        this.request = request;
        if(request.getPath() != null)
        {
            contentType = MimeTypeMap.getInstance().getMimeType(request.getPath());
        }
        else
        {
            contentType = MimeTypeMap.getInstance().getMimeType("x.txt");
        }
        if(contentType == null)
        {
            contentType = "text/plain";
        }
        setHeader("Content-Type", contentType);
        setHeader("Connection", "close");
    }

    /**
     * Names are stored lowercased, and repeated values are joined with a comma: adding Vary Accept
     * and then Vary Origin gives "vary: Accept,Origin". setHeader replaces the value instead.
     */
    public void addHeader(String header, String value)
    {
        String cvalue = headers.get(header.toLowerCase());
        if(cvalue == null)
        {
            headers.put(header.toLowerCase(),  value);
        }
        else
        {
            headers.put(header.toLowerCase(), cvalue +","+value);
        }
    }
    
    public void setHeader(String header, String value)
    {
        headers.put(header.toLowerCase(), value);
    }

    protected Request getRequest()
    {
        return request;
    }

    /**
     * Writes a status line such as "HTTP/1.1 200 OK", then the headers with lowercase names in
     * HashMap order. getBytes uses the platform charset.
     */
    private void writeHeader(OutputStream out) throws IOException
    {
        out.write("HTTP/1.1 ".getBytes());
        out.write(getReturnCode().getBytes());
        out.write("\r\n".getBytes());
        for (String key : headers.keySet())
        {
            String value = headers.get(key);
            writeSingleHeader(out, key, value);
        }
        
    }

    private void writeSingleHeader(OutputStream out, String header, String value)
                    throws IOException
    {
        out.write(header.getBytes());
        out.write(": ".getBytes());
        out.write(value.getBytes());
        out.write("\r\n".getBytes());
    }

    /**
     * Even this one-space body triggers the status line and headers.
     */
    public void writeData() throws IOException
    {
        out.write(" ".getBytes());
    }

    public String getReturnCode()
    {
        return returnCode;
    }

    public void setReturnCode(String returnCode)
    {
        this.returnCode = returnCode;
    }

    protected OutputStream getOutput()
    {
        return out;
    }
    
    class ResponseOutputStream extends FilterOutputStream
    {
        /**
         * Ensures the header block is written exactly once in the stream's lifetime.
         */
        private boolean headersWritten;
        
        public ResponseOutputStream(OutputStream out)
        {
            super(out);
        }

        @Override
        public void write(int b) throws IOException
        {
            if(!headersWritten)
            {
                // out is the wrapped stream, so writing the header here does not recurse into this
                // method.
                writeHeader(out);
                finishHeader(out);
                headersWritten = true;
            }
            out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            if(!headersWritten)
            {
                writeHeader(out);
                finishHeader(out);
                headersWritten = true;
            }
            out.write(b, off, len);
        }

        /**
         * Goes through the ranged write, which passes the whole array to the wrapped stream in one
         * call.
         */
        @Override
        public void write(byte[] b) throws IOException
        {
            write(b, 0, b.length);
        }

        /**
         * Emitting the headers on flush means that a response with no body still sends its status
         * line and headers.
         */
        @Override
        public void flush() throws IOException
        {
            if(!headersWritten)
            {
                writeHeader(out);
                finishHeader(out);
                headersWritten = true;
            }
            out.flush();
        }

    }

    /**
     * The empty CRLF line marks the end of the header block.
     */
    private void finishHeader(OutputStream out) throws IOException
    {
        out.write("\r\n".getBytes());
    }
}
