/*
 * Class loader that reads classes from one jar file first. loadClass defines any class found in
 * the jar itself, creating its package on first use, and hands every other name to the loader that
 * loaded JarClassLoader. readAll and resizeArray are the byte helpers used to read a jar entry
 * whole.
 */
package de.bramezo.h2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class JarClassLoader extends ClassLoader
{
    private JarFile jarFile;
    public JarClassLoader(File jarFile) throws IOException
    {
    	this.jarFile = new JarFile(jarFile);
    }

	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException
	{
		return loadClass(name, true);
	}
	
    @Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
    	// A class already defined by this loader is returned without reading the jar again.
    	Class<?> clazz = findLoadedClass(name);
    	byte[] buf;
    	String cname = name.replace('.', '/') + ".class";
    	JarEntry entry = jarFile.getJarEntry(cname);
    	if(clazz == null && entry != null)
    	{
			try
			{
				InputStream in = jarFile.getInputStream(entry);
				buf = readAll(in);
				
				int i = name.lastIndexOf('.');
				if (i != -1)
				{
					String pack = name.substring(0, i);
					Package pkg = getPackage(pack);
					if (pkg == null)
					{
						// Defines the package without manifest metadata, and only when it is not
						// already known.
						definePackage(pack, null, null, null, null, null, null, null);
					}
				}	
				
				clazz = defineClass(name, buf, 0, buf.length);
			}
			catch (IOException e)
			{
			}

    	}
    	if(clazz == null)
    	{
        	// Classes that are not in the jar, or whose read failed, come from the loader of this
        	// class.
        	clazz = this.getClass().getClassLoader().loadClass(name);
    	}
		return clazz;
    }
    
    public static byte[] readAll(InputStream in) throws IOException
    {
    	// Starts at 100000 bytes and doubles whenever the buffer is full. For example, a
    	// 250000-byte entry grows the buffer from 100000 to 200000 to 400000, and it is trimmed to
    	// 250000 at the end.
    	int length = 100000;
		if (length <= 0)
		{
			length = 1;
		}
		byte[] buffer = new byte[length];
		int pos = 0;
		int count = in.read(buffer, pos, (length - pos));
		while (count != -1)
		{
			pos += count;
			if (pos == length)
			{
				length = length * 2;
				buffer = (byte[]) resizeArray(buffer, length);
			}
			count = in.read(buffer, pos, (length - pos));
		}
		buffer = (byte[]) resizeArray(buffer, pos);
		return buffer;
	}

	public static Object resizeArray(Object array, int newSize)
	{
		Class<?> type = array.getClass().getComponentType();
		Object newArray = Array.newInstance(type, newSize);
		// Copies the smaller of the old and new lengths, so the same method both grows and
		// truncates an array of any component type.
		int length = Array.getLength(array) < newSize ? Array.getLength(array) : newSize;
		System.arraycopy(array, 0, newArray, 0, length);
		return newArray;
	}


}
