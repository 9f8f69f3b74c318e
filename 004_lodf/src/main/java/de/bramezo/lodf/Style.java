/*
 * Wraps one style:style element with its owning Document and reads its style:name attribute
 * through getName.
 */
package de.bramezo.lodf;

import org.w3c.dom.Element;

public class Style
{
    private Element style;

    private Document doc;

    public static enum Family {
        PARAGRAPH,
        TEXT,
        GRAPHIC;
    }

    public Style(Document doc, Element style)
    {
        this.doc = doc;
        this.style = style;
    }

    public String getName()
    {
        return style.getAttribute("style:name");
    }
}
