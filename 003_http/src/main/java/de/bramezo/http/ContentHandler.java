package de.bramezo.http;

import java.io.OutputStream;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Answers the requests of a VirtualServer whose path (without query) one of its patterns matches.
 * Implementations need a public no-arg constructor.
 */
public interface ContentHandler
{
    void addPattern(Pattern pattern);

    void setParameter(String name, String value);

    String getParameter(String name);

    /**
     * The whole contenthandler element of the configuration.
     */
    void setConfig(Element config);

    /**
     * Called once after patterns, parameters and config are set.
     */
    void init() throws Exception;

    boolean isAccepting(String path);

    Request createRequest(String path);

    Response createResponse(Request request, OutputStream out);
}
