/*
 * Loads classes, resources and native libraries for one plugin from an ordered list of directories
 * and jar files. It also lets the loaders of all registered plugins see each other's classes and
 * resources. Loaders built with a plugin name register themselves in a static registry. Class
 * loading tries this loader's own path, then every other registered loader in name order, then the
 * parent. Jars are read through cached JarCacheObject instances whose package sets let a lookup
 * skip jars that cannot hold a name.
 */
package de.bramezo.trizia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListMap;

public class ExtensionClassLoader extends ClassLoader
{
    /**
     * Search path in order: an entry ending in ".jar" or starting with "jar:" is treated as a jar,
     * any other entry as a directory. It grows only through addClassPathElement, so earlier
     * entries win.
     */
    private String[] pathItems;
	/**
	 * Registry of plugin loaders keyed by plugin name. Being a sorted map, it iterates in name order,
	 * so the other plugins are always searched alphabetically; it may change while another thread
	 * iterates it.
	 */
	private static Map<String, ExtensionClassLoader> classLoaders = new ConcurrentSkipListMap<String, ExtensionClassLoader>();
	/**
	 * Plugin id; it stays null for loaders built without a plugin name, and those loaders are not
	 * registered.
	 */
	private String name;
    /**
     * Per-loader cache of opened jars keyed by the path entry string. Entries are created lazily
     * and the map is only touched under its own lock.
     */
    private Map<String, JarCacheObject> jarFiles = new HashMap();

    public static ExtensionClassLoader getClassLoader(String pluginName)
    {
    	// Returns null when no loader was registered under that name.
    	return classLoaders.get(pluginName);
    }
	
    public ExtensionClassLoader(ClassLoader loader, String[] pathItems)
    {
        super(loader);
        this.pathItems = pathItems;
    }

    public ExtensionClassLoader(ClassLoader loader)
    {
        super(loader);
        pathItems = new String[0];
    }

    public ExtensionClassLoader(ClassLoader parent, String pluginName)
    {
        super(parent);
        // A second loader with the same name replaces the first one in the registry.
        classLoaders.put(pluginName, this);
        this.name = pluginName;
        pathItems = new String[0];
    }
    
    public String getPluginID()
    {
    	return name;
    }
    
    public String toString()
    {
    	return this.getClass().getName() + " Plugin:" + name;
    }

    /**
      * Loads a class from this loader, then from the other plugin loaders,
      * and finally from the parent loader.
      */
    public Class loadClass(String name)
        throws ClassNotFoundException
    {
        // Classes already defined by this loader are returned at once.
        Class clazz = findLoadedClass(name);
        if(clazz != null) return clazz;
   	
        if(!name.endsWith(ExtensionClassLoader.class.getSimpleName())) // Classes named like this loader are left to the parent
        {
        	// loadClassInternal returns null rather than throwing when its path lacks the class,
        	// which lets the search go on to the other loaders.
        	clazz = loadClassInternal(name);
        	if(clazz == null)
        	{
        		for(ExtensionClassLoader loader: classLoaders.values())
        		{
        			if(loader != this)
        			{
        				// A class found in another plugin is defined by that plugin's loader, so
        				// all plugins share one Class object for it.
        				clazz = loader.loadClassInternal(name);
        				if(clazz != null)
        				{
        					break;
        				}
        			}
        		}
        	}
        }
        if(clazz == null)
        {
        	// Reached when no plugin path holds the class, or for names ending in this loader's
        	// simple name; the parent throws ClassNotFoundException if it fails too.
        	clazz = getParent().loadClass(name);
        }
        return clazz;
   }
   
  
   /**
    * Looks only in this loader's own path and never delegates, returning null when the class is
    * absent. For a.b.C it reads a/b/C.class, defines package a.b with no attributes if no package
    * of that name is visible yet, then defines the class. Any exception while reading or defining
    * is rethrown as ClassNotFoundException, which also ends loadClass's search.
    */
   public Class loadClassInternal(String name)
       throws ClassNotFoundException
   {
	   Class clazz = findLoadedClass(name);
	   if(clazz != null) return clazz;
	   
       try
       {
           byte[] data = null;
           // Locking per class name and checking again inside keeps two threads from defining the
           // same class twice, which defineClass would reject.
           synchronized (getClassLoadingLock(name))
           {
               // another thread may have defined it while this one waited
               clazz = findLoadedClass(name);
               String cname = name.replace('.', '/') + ".class";
               Resource resource = findResourceInternal(cname);
               if(clazz == null && resource != null)
               {
                   InputStream in = resource.getInputStream();
                   if(in != null)
                   {
                       data = readAll(in);
                       in.close();
                       int i = name.lastIndexOf('.');
                       if(i != -1)
                       {
                           String pack = name.substring(0, i);
                           Package pkg = getPackage(pack);
                           if(pkg == null)
                           {
                               definePackage(pack, null, null, null, null, null, null, null);
                           }
                       }
                       clazz = defineClass(name, data, 0, data.length);
                   }
               }
           }
           return clazz;
       }
       catch(Exception ex)
       {
           throw new ClassNotFoundException(name, ex);
       }
   }
   
   /**
    * Searches this loader, then the other registered loaders through findResource, and asks the
    * parent only when none of them has the name.
    */
   public URL getResource(String name)
   {
	   URL resource = findResource(name);
	   if(resource==null)
	   {
		   resource = getParent().getResource(name);
	   }
	   return resource;
   }
   
   /**
    * Unlike getResource, this never consults the parent. An IOException while opening a stream
    * ends the search and yields null.
    */
   public InputStream getResourceAsStream(String name)
   {
	   InputStream in = null;
	   try
	   {
		   in = getResourceAsStreamInternal(name);
		   if(in == null)
		   {
			   for(ExtensionClassLoader loader: classLoaders.values())
			   {
				   if(loader != this)
				   {
					   in = loader.getResourceAsStreamInternal(name);
					   if(in != null)
					   {
						   return in;
					   }
				   }				   
			   }
		   }		   
	   }
	   catch (IOException e)
	   {
	   }
	   return in;
   }
   
   private InputStream getResourceAsStreamInternal(String name) throws IOException
   {
	   Resource resource = findResourceInternal(name);
       if(resource != null)
       {
       	return resource.getInputStream();
       }
       return null;
   }
   
   /**
    * Matches come from this loader first, then from every other registered loader. The parent's
    * results replace them only when that combined list is empty, so parent and plugin matches
    * never mix.
    */
   public Enumeration<URL> getResources(String name) throws IOException
   {
        Enumeration<URL> resources = findResources(name, false);
        if(resources == null || !resources.hasMoreElements())
        {
        	resources = getParent().getResources(name);
        }
        return resources;
   }
   
   /**
    * Same as getResources but with subResources set, so a matching directory contributes its
    * direct children instead of itself.
    */
   private Enumeration<URL> getResourcesFromDirInternal(String name) throws IOException
   {
        Enumeration<URL> resources = findResources(name, true);
        if(resources == null || !resources.hasMoreElements())
        {
        	resources = getParent().getResources(name);
        }
        return resources;
   }
   
   public static Enumeration<URL> getResourcesFromDir(String name) throws IOException
   {
	   // Uses the first registered loader in name order, so at least one loader must be
	   // registered. Because findResources visits all loaders, this choice mainly decides whose
	   // entries come first.
	   return classLoaders.values().iterator().next().getResourcesFromDirInternal(name);
   }

   protected Enumeration<URL> findResources(String name, boolean subResources) throws IOException
   {
       Vector<URL> resources = new Vector<URL>();
       // breakAfterMatch is false, so every path entry of every loader adds its match.
       List<Resource> res = findResourcesInternal(name, false, subResources);
       for(ExtensionClassLoader loader : classLoaders.values())
       {
    	   if(loader != this)
    	   {
    		   List<Resource> r = loader.findResourcesInternal(name, false, subResources);
    		   res.addAll(r);
    	   }
       }
       for(Resource r : res)
       {
           resources.add(r.getURL());
       }
       return resources.elements();
   }

   protected URL findResource(String name)
   {
       URL url = null;
       try
       {
		Resource resource = findResourceInternal(name);
		if(resource == null)
		{
			for(ExtensionClassLoader loader : classLoaders.values())
			{
				if(loader != this)
				{
					resource = loader.findResourceInternal(name);
					if(resource != null)
					{
						url = resource.getURL();
						break;
					}
				}
			}
		}
		else
		{
			url = resource.getURL();
		}
	}
	catch (IOException e)
	{
	}
       return url;
   }
   
   /**
    * Returns the first match in path order, or null.
    */
   private Resource findResourceInternal(String fileName) throws IOException
   {
	   List<Resource> resources = findResourcesInternal(fileName, true, false);
	   if(resources.size() > 0)
	   {
		   return resources.get(0);
	   }
	   return null;
   }

   /**
    * Walks pathItems in order and gathers the matches for fileName; with breakAfterMatch it
    * returns after the first one. In subResources mode a matching directory contributes its
    * children and the early return is skipped.
    */
   private List<Resource> findResourcesInternal(String fileName, boolean breakAfterMatch, boolean subResources) throws IOException
   {
       File file;
       File path = null;
       List<Resource> resources = new ArrayList<Resource>();
       
       if(fileName != null)
       {
           int i;
           for(i = 0; i < pathItems.length; i++)
           {
               // First we look for a directory...
               if(!pathItems[i].endsWith(".jar") && !pathItems[i].startsWith("jar:"))
               {
                   path = new File(pathItems[i], fileName);
                   if(path.exists())
                   {
                	   if(subResources)
                	   {
                		   File[] files = path.listFiles();
                		   for(int x = 0; x < files.length; x++)
                		   {
                			   FileResource resource = new FileResource(files[x]);
                			   resources.add(resource);
                		   }
                	   }
                	   else
                	   {
                		   FileResource resource = new FileResource(path);
                		   resources.add(resource);
	                       if(breakAfterMatch)
	                       {
	                    	   return resources;
	                       }
                	   }
                   }
               }
               // ...or inside of a jar file.
               else
               {
                   // The whole lookup in a jar runs under the cache lock, so concurrent lookups in
                   // this loader's jars take turns.
                   synchronized(jarFiles)
                   {
                       JarCacheObject jcacheobject = jarFiles.get(pathItems[i]);
                       // A jar file that does not exist is not cached, so it is checked again on
                       // each lookup and used once it appears.
                       if(jcacheobject == null)
                       {
                           file = new File(pathItems[i]);
                           if(file.exists())
                           {
                               jcacheobject = new JarCacheObject(file);
                               jarFiles.put(pathItems[i], jcacheobject);
                           }
                       }
                       if(jcacheobject != null)
                       {
                    	   Set<String> packages = jcacheobject.getPackages();
                    	   boolean packageIncluded = false;
                    	   // The package set lets a jar be skipped without an entry lookup. For
                    	   // "de/x/Y.class" the last slash is at index 4, giving "de/x/", and the
                    	   // jar is asked only if that prefix is one of its packages. A name with
                    	   // no slash, or whose only slash is at index 0, is always looked up.
                    	   if(packages.contains(fileName))
                    	   {
                    		   packageIncluded = true;
                    	   }
                    	   else
                    	   {
                    		   int index = fileName.lastIndexOf('/');
                    		   if(index > 0)
                    		   {
	                    		   String p = fileName.substring(0, index + 1);
	                        	   packageIncluded = packages.contains(p);                    			   
                    		   }
                    		   else
                    		   {
                    			   packageIncluded = true;
                    		   }
                    	   }
                    	   
                    	   if(packageIncluded)
                    	   {
	                           JarFileResource resource = jcacheobject.getResource(fileName);
	                           if(resource != null)
	                           {
	                        	   resources.add(resource);
		                           if(breakAfterMatch)
		                           {
		                        	   return resources;
		                           }
	                           }
                    	   }
                       }
                   }
               }
           }
       }
       return resources;
   }

   /**
    * The function <code>createFileURL()</code> is just a
    * convenience. It converts a (relative to absolute)
    * filename (system dependent!) into an url including
    * protocol.<br>
    * Relative path names are relative to the current
    * working directory.
    */
   public static URL createFileURL(String filename)
   	throws IOException, MalformedURLException
   {
       return createFileURL(new File(filename));
   }

   /**
    * The function <code>createFileURL()</code> is just a
    * convenience. It converts a (relative to absolute)
    * filename (system dependent!) into an url including
    * protocol.<br>
    * Relative path names are relative to the current
    * working directory.
    */
   public static URL createFileURL(File file)
   	throws IOException, MalformedURLException
   {
       String filename = file.getCanonicalPath();
       filename = filename.replace('\\', '/');

       String base = "file:///";
       if(filename.startsWith("/"))
           filename = filename.substring(1);
       filename = base + filename;
       if(file.isDirectory())
           filename += "/";
       filename = filename.replace(" ", "%20");

       return new URL(filename);
   }
   
   
    /**
     * Reads the stream to its end without closing it. The buffer starts at 100000 bytes and
     * doubles whenever it fills, so the next read never asks for zero bytes; the result is trimmed
     * to the bytes read. Example: a 150000-byte stream grows the buffer to 200000 and comes back
     * as a 150000-byte array, and an empty stream gives a zero-length array.
     */
    public static byte[] readAll(InputStream in)
    	throws IOException
    {
        int length = 100000;
        if(length <= 0)
            length = 1;
        byte[] buffer = new byte[length];
        int count = in.read(buffer, 0, length);
        int pos = 0;
        while(count != -1)
        {
            pos += count;
            if(pos == length)
            {
                length *= 2;
                buffer = (byte[])resizeArray(buffer, length);
            }

            count = in.read(buffer, pos, length - pos);
        }

        buffer = (byte[])resizeArray(buffer, pos);
        return buffer;
    }
    
    /**
     * Each call copies the array one element longer, and the new entry is searched after all
     * earlier ones.
     */
    public void addClassPathElement(String path)
    {
    	pathItems = (String[])resizeArray(pathItems, pathItems.length + 1);
    	pathItems[pathItems.length - 1] = path;
    }
    
    /**
     * Works for any array type through reflection: the copy keeps the component type. It is
     * truncated when newSize is smaller and padded with null or zero when larger.
     */
    public static Object resizeArray(Object array, int newSize)
	{
		Class type = array.getClass().getComponentType();
		Object newArray = Array.newInstance(type, newSize);
        int length = Array.getLength(array) < newSize ? Array.getLength(array) : newSize;
        System.arraycopy(array, 0, newArray, 0, length);

        return newArray;
	}
    
    /**
     * Maps the name with the platform rule, for example foo to libfoo.so on Linux or foo.dll on
     * Windows, and checks each non-jar path entry. The loop does not stop at a hit, so the last
     * matching directory wins. Returning null lets the JVM fall back to its default library
     * search.
     */
    protected String findLibrary(String libname)
    {
        String systemLibraryName = System.mapLibraryName(libname);

        File file = null;

        for(int i = 0; i < pathItems.length; i++)
        {            	
            if(!pathItems[i].endsWith(".jar"))
            {
                File path = new File(pathItems[i], systemLibraryName);
                if(path.exists())
                {
                    file = path;
                }
            }
        }
        
    	if(file != null)
    	{
    		return file.getAbsolutePath();
    	}
    	return null;
    }
}
