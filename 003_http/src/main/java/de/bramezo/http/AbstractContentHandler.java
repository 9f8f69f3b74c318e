/*
 * Provides the shared bookkeeping for content handlers: path patterns, named parameters and the
 * configuration element, all set before init, plus path acceptance against those patterns.
 * Subclasses supply createResponse. createRequest returns a plain Request, and copy delegates
 * stream copying to the server's helper.
 */
package de.bramezo.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public abstract class AbstractContentHandler implements ContentHandler
{
    /**
     * Tried in insertion order; an empty list accepts no path at all.
     */
    private List<Pattern> patterns = new ArrayList<Pattern>();
    /**
     * Setting a name again replaces its earlier value; a name never set reads as null.
     */
    private Map<String, String> parameters = new HashMap<String, String>();
    private Element config;

    @Override
    public void addPattern(Pattern pattern)
    {
        patterns.add(pattern);
    }

    @Override
    public void setParameter(String name, String value)
    {
        parameters.put(name, value);
    }

    @Override
    public String getParameter(String name)
    {
        return parameters.get(name);
    }

    @Override
    public void setConfig(Element config)
    {
        this.config = config;
    }

    protected Element getConfig()
    {
        return config;
    }

    @Override
    public void init() throws Exception
    {
    }

    /**
     * True when one of the patterns matches the whole path.
     */
    @Override
    public boolean isAccepting(String path)
    {
        for (Pattern pattern : patterns)
        {
            // matches needs the whole path, so a pattern /echo accepts /echo but not /echo/x or
            // /echo2.
            if (pattern.matcher(path).matches())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public Request createRequest(String path)
    {
        // The path is ignored here; subclasses may return their own Request type instead.
        return new Request();
    }

    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        HttpServer.copy(in, out);
    }
}
