package de.bramezo.util.rcp;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads XML into a DOM and finds nodes by a path of qualified element names, each step optionally
 * with one attribute test: <code>a:b/c[@name="x"]</code> or <code>c[@name='x']</code>. Steps are
 * compared with Node.getNodeName(), so elements made by createElement("p:x") are found as well
 * as parsed ones. From a Document the first step matches the document element.
 */
public final class W3CDomUtils
{
    private W3CDomUtils()
    {
    }

    public static Document read(URL url) throws Exception
    {
        try (InputStream in = url.openStream())
        {
            return read(in);
        }
    }

    /**
     * Parses without validation and without loading a DTD; comments are dropped.
     */
    public static Document read(InputStream in) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setIgnoringComments(true);
        factory.setValidating(false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(in);
    }

    /**
     * All matches in document order, in a list that may be changed; empty when none matches.
     */
    public static List<Node> selectNodes(Node context, String path)
    {
        List<Node> current = new ArrayList<Node>();
        current.add(context);
        for(String step : path.split("/"))
        {
            String name = step;
            String attribute = null;
            String value = null;
            int bracket = step.indexOf("[@");
            if(bracket >= 0)
            {
                name = step.substring(0, bracket);
                String test = step.substring(bracket + 2, step.lastIndexOf(']'));
                int eq = test.indexOf('=');
                attribute = test.substring(0, eq).trim();
                value = test.substring(eq + 1).trim();
                value = value.substring(1, value.length() - 1);
            }
            List<Node> next = new ArrayList<Node>();
            for(Node node : current)
            {
                for(Node child : getChildsByName(node, name))
                {
                    if(attribute == null || value.equals(((Element)child).getAttribute(attribute)))
                    {
                        next.add(child);
                    }
                }
            }
            current = next;
        }
        return current;
    }

    /**
     * The first match in document order, or null.
     */
    public static Node selectSingleNode(Node context, String path)
    {
        List<Node> nodes = selectNodes(context, path);
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    /**
     * Unlike Element.getAttribute, null when the attribute is absent.
     */
    public static String getAttribute(Element element, String name)
    {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * The direct child elements with the given qualified name, in order.
     */
    public static List<Node> getChildsByName(Node parent, String name)
    {
        List<Node> result = new ArrayList<Node>();
        for(Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if(child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName()))
            {
                result.add(child);
            }
        }
        return result;
    }
}
