package de.bramezo.trizia;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A class or resource found on a plugin's class path.
 */
interface Resource
{
    URL getURL() throws MalformedURLException, IOException;

    InputStream getInputStream() throws IOException;
}
