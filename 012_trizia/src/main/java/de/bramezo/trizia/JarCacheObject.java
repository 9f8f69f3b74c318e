package de.bramezo.trizia;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * One opened jar of a plugin's class path and the directories it holds.
 */
class JarCacheObject
{
    private File file;
    private JarFile jarFile;
    private Set<String> packages = new HashSet<String>();

    public JarCacheObject(File file) throws IOException
    {
        this.file = file;
        jarFile = new JarFile(file);
        Enumeration<JarEntry> entries = jarFile.entries();
        while(entries.hasMoreElements())
        {
            String name = entries.nextElement().getName();
            packages.add(name);
            // Every parent directory, with and without a leading '/', as resource names may have one
            for(int i = name.indexOf('/'); i >= 0; i = name.indexOf('/', i + 1))
            {
                packages.add(name.substring(0, i + 1));
                packages.add("/" + name.substring(0, i + 1));
            }
        }
    }

    public Set<String> getPackages()
    {
        return packages;
    }

    public JarFile getJarFile()
    {
        return jarFile;
    }

    /**
     * Null when the jar has no such entry; a leading '/' is ignored.
     */
    public JarFileResource getResource(String name)
    {
        if(name.startsWith("/"))
        {
            name = name.substring(1);
        }
        JarEntry entry = jarFile.getJarEntry(name);
        return entry == null ? null : new JarFileResource(file, jarFile, entry, name);
    }
}
