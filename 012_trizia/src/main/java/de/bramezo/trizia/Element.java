package de.bramezo.trizia;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * An element of a platform XML document that knows its document.
 */
public class Element
{
    private Document document;
    private org.w3c.dom.Element element;

    Element(Document document, org.w3c.dom.Element element)
    {
        this.document = document;
        this.element = element;
    }

    /**
     * Null when the element has no such attribute.
     */
    public String getAttribute(String name)
    {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    public boolean hasAttribute(String name)
    {
        return element.hasAttribute(name);
    }

    public Document getOwnerDocument()
    {
        return document;
    }

    /**
     * The direct child elements with that tag, in document order.
     */
    public List<Element> getChildsByName(String name)
    {
        List<Element> result = new ArrayList<Element>();
        for(Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if(child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name))
            {
                result.add(new Element(document, (org.w3c.dom.Element)child));
            }
        }
        return result;
    }

    /**
     * The elements reached from this one by a '/'-separated path of tag names, e.g.
     * "dependencies/plugin"; an empty list when none.
     */
    public List<Element> selectElements(String path)
    {
        List<Element> current = new ArrayList<Element>();
        current.add(this);
        for(String name : path.split("/"))
        {
            List<Element> next = new ArrayList<Element>();
            for(Element e : current)
            {
                next.addAll(e.getChildsByName(name));
            }
            current = next;
        }
        return current;
    }

    /**
     * The first element of selectElements, or null.
     */
    public Element selectSingleElement(String path)
    {
        List<Element> elements = selectElements(path);
        return elements.isEmpty() ? null : elements.get(0);
    }
}
