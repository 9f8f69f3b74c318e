package de.bramezo.http;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The content handlers for the hosts its pattern matches. Handlers are tried in the order they
 * were added; the first that accepts the path answers.
 */
public class VirtualServer
{
    private Pattern pattern;
    private List<ContentHandler> handlers = new ArrayList<ContentHandler>();

    /**
     * @param pattern regular expression for the host name without port; null accepts any host
     */
    public VirtualServer(String pattern)
    {
        if (pattern != null)
        {
            this.pattern = Pattern.compile(pattern);
        }
    }

    public boolean isAccepting(String host, String path)
    {
        if (pattern == null)
        {
            return true;
        }
        if (host == null)
        {
            return false;
        }
        int index = host.lastIndexOf(':');
        if (index >= 0 && host.indexOf(']', index) < 0)
        {
            host = host.substring(0, index);
        }
        return pattern.matcher(host).matches();
    }

    public Request createRequest(String path)
    {
        int index = path.indexOf('?');
        ContentHandler handler = getContentHandler(index < 0 ? path : path.substring(0, index));
        return handler == null ? new Request() : handler.createRequest(path);
    }

    /**
     * null when no handler accepts the path.
     */
    public Response createResponse(Request request, OutputStream out)
    {
        ContentHandler handler = getContentHandler(request.getPath());
        return handler == null ? null : handler.createResponse(request, out);
    }

    private ContentHandler getContentHandler(String path)
    {
        for (ContentHandler handler : handlers)
        {
            if (handler.isAccepting(path))
            {
                return handler;
            }
        }
        return null;
    }

    public void addContentHandler(ContentHandler handler)
    {
        handlers.add(handler);
    }

    public List<ContentHandler> getContentHandlers()
    {
        return new ArrayList<ContentHandler>(handlers);
    }
}
