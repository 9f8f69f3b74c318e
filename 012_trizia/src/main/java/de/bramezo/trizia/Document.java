package de.bramezo.trizia;

/**
 * A parsed plugin descriptor or other platform XML.
 */
public class Document
{
    private org.w3c.dom.Document doc;

    Document(org.w3c.dom.Document doc)
    {
        this.doc = doc;
    }

    public Element getDocumentElement()
    {
        return new Element(this, doc.getDocumentElement());
    }
}
