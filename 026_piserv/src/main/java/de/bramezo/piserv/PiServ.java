/*
 * Builds the servlets of the web application from web.xml and registers them with a VirtualServer
 * in three passes: servlet-mapping elements first gather compiled url-patterns per servlet name,
 * then servlet elements are instantiated and initialised in load-on-startup order and attached to
 * their handlers, and last the handlers are added in declaration order. ServletContext and
 * ServletConfig are dynamic proxies over the Context and Config classes, whose public methods are
 * the only ones that work; all servlets share one context.
 */
package de.bramezo.piserv;

import de.bramezo.http.VirtualServer;
import de.bramezo.log.Log;
import de.bramezo.util.rcp.W3CDomUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Hosts the servlets of webapp/war/WEB-INF/web.xml (below the working directory) on a VirtualServer:
 * one ServletContentHandler per servlet, whose patterns come from its url-patterns. Each servlet is
 * created and initialised here, those with load-on-startup first in its order.
 */
public class PiServ
{
    private static final Log LOG = Log.getLogger(PiServ.class);

    /**
     * Relative, so resolved against the working directory.
     */
    public static final String WEBAPP = "webapp/war";

    public static void loadWebApp(VirtualServer vserver) throws Exception
    {
        File root = new File(WEBAPP);
        Document doc = W3CDomUtils.read(new File(root, "WEB-INF/web.xml").toURI().toURL());
        ServletContext context = proxy(ServletContext.class, new Context(root));
        Map<String, ServletContentHandler> handlers = new HashMap<String, ServletContentHandler>();
        List<Node> servlets = W3CDomUtils.selectNodes(doc, "web-app/servlet");
        for (Node node : W3CDomUtils.selectNodes(doc, "web-app/servlet-mapping"))
        {
            // Several mappings for one servlet name add their patterns to the same handler.
            ServletContentHandler handler = handlers.computeIfAbsent(text(node, "servlet-name"), n -> new ServletContentHandler());
            for (Node pattern : W3CDomUtils.selectNodes(node, "url-pattern"))
            {
                handler.addPattern(Pattern.compile(toRegex(pattern.getTextContent().trim())));
            }
        }
        List<Node> ordered = new ArrayList<Node>(servlets);
        // load-on-startup 0, 1, ... first; servlets without one after them, in document order
        ordered.sort((a, b) -> Integer.compare(startOrder(a), startOrder(b)));
        for (Node node : ordered)
        {
            String name = text(node, "servlet-name");
            Map<String, String> params = new HashMap<String, String>();
            for (Node param : W3CDomUtils.selectNodes(node, "init-param"))
            {
                // A repeated param-name keeps the last value.
                params.put(text(param, "param-name"), text(param, "param-value"));
            }
            // Needs a no-argument constructor; any failure here or in init propagates, and then no
            // handler reaches vserver, because adding happens only after every servlet has
            // started.
            Servlet servlet = (Servlet) Class.forName(text(node, "servlet-class")).getDeclaredConstructor().newInstance();
            servlet.init(proxy(ServletConfig.class, new Config(name, params, context)));
            // A servlet without a mapping still gets a handler, one with no patterns.
            handlers.computeIfAbsent(name, n -> new ServletContentHandler()).setServlet(servlet);
        }
        for (Node node : servlets)
        {
            // Added in declaration order, not startup order; each servlet already has a handler
            // from the loop above.
            vserver.addContentHandler(handlers.get(text(node, "servlet-name")));
        }
    }

    private static String text(Node parent, String name)
    {
        Node node = W3CDomUtils.selectSingleNode(parent, name);
        // Null when the element is missing, otherwise its trimmed text.
        return node == null ? null : node.getTextContent().trim();
    }

    private static int startOrder(Node servlet)
    {
        String value = text(servlet, "load-on-startup");
        // Missing, empty or negative values map to Integer.MAX_VALUE, placing the servlet after
        // all numbered ones; non-numeric text throws NumberFormatException.
        int order = value == null || value.isEmpty() ? -1 : Integer.parseInt(value);
        return order < 0 ? Integer.MAX_VALUE : order;
    }

    /**
     * The regular expression for a url-pattern: "/x/*" matches /x and below, "*.ext" every path
     * with that extension, "/" every path, anything else itself.
     */
    static String toRegex(String urlPattern)
    {
        if (urlPattern.equals("/") || urlPattern.equals("/*"))
        {
            return ".*";
        }
        if (urlPattern.endsWith("/*"))
        {
            return Pattern.quote(urlPattern.substring(0, urlPattern.length() - 2)) + "(/.*)?";
        }
        if (urlPattern.startsWith("*."))
        {
            // "*.jsp" gives .*\Q.jsp\E, matching any path ending in .jsp.
            return ".*" + Pattern.quote(urlPattern.substring(1));
        }
        return Pattern.quote(urlPattern);
    }

    /**
     * An instance of the interface whose methods call the public method of the same signature on
     * impl; methods impl does not have throw UnsupportedOperationException.
     */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Object impl)
    {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
        {
            Method target;
            try
            {
                // Looks up a public method by name and parameter types on impl's class, so Object
                // methods such as toString and hashCode reach impl too.
                target = impl.getClass().getMethod(method.getName(), method.getParameterTypes());
            }
            catch (NoSuchMethodException e)
            {
                // Unchecked, so it reaches the caller of the interface method as is.
                throw new UnsupportedOperationException(method.toString());
            }
            try
            {
                return target.invoke(impl, args);
            }
            catch (InvocationTargetException e)
            {
                // Unwraps the reflection wrapper so callers see the exception impl threw.
                throw e.getCause();
            }
        });
    }

    /** The ServletContext: context path "", resources below the web-app folder. */
    static class Context
    {
        private final File root;

        Context(File root)
        {
            this.root = root;
        }

        public URL getResource(String path) throws MalformedURLException
        {
            // An absolute-looking path such as "/WEB-INF/x" still resolves below root, as
            // java.io.File treats the child as relative to the parent.
            File file = new File(root, path);
            return file.exists() ? file.toURI().toURL() : null;
        }

        public InputStream getResourceAsStream(String path)
        {
            try
            {
                // The caller owns the stream and must close it; a missing file gives null, as the
                // servlet API expects.
                return new FileInputStream(new File(root, path));
            }
            catch (FileNotFoundException e)
            {
                return null;
            }
        }

        public void log(String message)
        {
            // Plain messages log at info, messages with a throwable at error.
            LOG.info(message);
        }

        public void log(String message, Throwable t)
        {
            LOG.error(message, t);
        }
    }

    static class Config
    {
        private final String name;
        private final Map<String, String> params;
        private final ServletContext context;

        Config(String name, Map<String, String> params, ServletContext context)
        {
            this.name = name;
            this.params = params;
            this.context = context;
        }

        public String getServletName()
        {
            return name;
        }

        public ServletContext getServletContext()
        {
            return context;
        }

        public String getInitParameter(String name)
        {
            // Null for a name that was not configured.
            return params.get(name);
        }
    }
}
