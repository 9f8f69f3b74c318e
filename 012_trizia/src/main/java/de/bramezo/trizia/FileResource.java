/*
 * Class-path resource backed by a plain file. Its URL comes from
 * ExtensionClassLoader.createFileURL; its content comes from a new FileInputStream that the caller
 * must close.
 */
package de.bramezo.trizia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class FileResource implements Resource
{
    private File file;

    public FileResource(File file)
    {
        this.file = file;
    }

    public URL getURL() throws IOException
    {
        return ExtensionClassLoader.createFileURL(file);
    }

    public InputStream getInputStream() throws IOException
    {
        return new FileInputStream(file);
    }
}
