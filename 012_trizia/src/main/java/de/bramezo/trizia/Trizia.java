package de.bramezo.trizia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The platform's start and its XML reader.
 */
public class Trizia
{
    /**
     * Starts the platform. The arguments are name/value pairs, e.g. "pluginurl /config/plugin.xml"
     * or "development true".
     */
    public static void main(String[] args)
    {
        new ExtensionManager(args);
    }

    public static Document read(File file) throws ParserConfigurationException, IOException, SAXException
    {
        return read(file.toURI().toURL());
    }

    /**
     * Comments are dropped, so the first child of an element is an element or text.
     */
    public static Document read(URL url) throws ParserConfigurationException, IOException, SAXException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setIgnoringComments(true);
        try (InputStream in = url.openStream())
        {
            return new Document(factory.newDocumentBuilder().parse(in));
        }
    }
}
