package de.bramezo.trizia;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the extensions registered for one point, in registration order. The built-in points
 * have no XML.
 */
public class ExtensionPoint
{
    private Element xml;
    private List<Extension> extensions = new ArrayList<Extension>();

    public ExtensionPoint(Element xml)
    {
        this.xml = xml;
    }

    public void addExtension(Extension extension)
    {
        extensions.add(extension);
    }

    public List<Extension> getExtensions()
    {
        return extensions;
    }
}
