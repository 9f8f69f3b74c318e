package de.bramezo.http;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One parsed HTTP request as HttpServer fills it in. A content handler may return a subclass from
 * createRequest(path).
 */
public class Request
{
    private String method;
    private String protocol;
    private String requestPath;
    private Map<String, String> headers = new HashMap<String, String>();
    private Map<String, String> parameters = new LinkedHashMap<String, String>();
    private InputStream inputStream;
    private String sessionId;

    /**
     * The method name, e.g. "GET", or null when the server does not know the method.
     */
    public String getMethod()
    {
        return method;
    }

    public void setMethod(HttpServer.METHOD method)
    {
        this.method = method == null ? null : method.name();
    }

    public String getProtocol()
    {
        return protocol;
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    /**
     * The request target as sent, including the query string.
     */
    public String getRequestPath()
    {
        return requestPath;
    }

    public void setRequestPath(String requestPath)
    {
        this.requestPath = requestPath;
    }

    /**
     * The request target without the query string, not decoded.
     */
    public String getPath()
    {
        if (requestPath == null)
        {
            return null;
        }
        int index = requestPath.indexOf('?');
        return index < 0 ? requestPath : requestPath.substring(0, index);
    }

    public String getQueryString()
    {
        int index = requestPath == null ? -1 : requestPath.indexOf('?');
        return index < 0 ? null : requestPath.substring(index + 1);
    }

    /**
     * Header names are kept in lower case; the lookup ignores case.
     */
    public String getHeader(String name)
    {
        return headers.get(name.toLowerCase());
    }

    public Map<String, String> getHeaders()
    {
        return headers;
    }

    public void setHeaders(Map<String, String> headers)
    {
        this.headers = headers;
    }

    /**
     * The Content-Length header, or 0 when there is none.
     */
    public int getContentLength()
    {
        String length = getHeader("content-length");
        return length == null ? 0 : Integer.parseInt(length.trim());
    }

    /**
     * The body of a POST, limited to its length; null for other methods.
     */
    public InputStream getInputStream()
    {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream)
    {
        this.inputStream = inputStream;
    }

    /**
     * value is already decoded and is null for a parameter without "=".
     */
    public void addParameter(String name, String value)
    {
        parameters.put(name, value);
    }

    public String getParameter(String name)
    {
        return parameters.get(name);
    }

    public Map<String, String> getParameters()
    {
        return parameters;
    }

    /**
     * The id of the picoHttpSession cookie, given out by HttpServer when the client sent none.
     */
    public String getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }
}
