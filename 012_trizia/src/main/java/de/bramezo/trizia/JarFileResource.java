package de.bramezo.trizia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class JarFileResource implements Resource
{
    private File file;
    private JarFile jarfile;
    private JarEntry entry;
    private String name;

    public JarFileResource(File file, JarFile jarfile, JarEntry entry, String name)
    {
        this.file = file;
        this.jarfile = jarfile;
        this.entry = entry;
        this.name = name;
    }

    public URL getURL()
    	throws MalformedURLException, IOException
    {
        return new URL("jar:" + ExtensionClassLoader.createFileURL(file)+"!/"+ name);
    }

    public InputStream getInputStream()
        throws IOException
    {
        // Each call returns a new stream, which the caller closes.
        return jarfile.getInputStream(entry);
    }
}
