/*
 * Bootstraps the plugin platform. The constructor stores the command-line arguments and runs init,
 * which finds plugin.xml descriptors in the configured directories and on the class path and keeps
 * the highest version of each plugin id. It then loads each plugin and its dependencies into an
 * ExtensionClassLoader, registers extensions and starts runner threads. Plugins, extension points,
 * listeners and arguments live in static maps and lists shared by all callers. Extension points
 * must exist before registerExtensions runs, which is why extensions are registered only after all
 * plugins are loaded.
 */
package de.bramezo.trizia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ExtensionManager
{
	private final static Logger LOG = Logger.getLogger(ExtensionManager.class.getName());
	
	// Plattform Extention Points
	public static final String RUN_EXTENSION_POINT = "platform.runners";
	
	// Container for Extention Points
	private static HashMap<String, ExtensionPoint> extensionPoints = new HashMap<String, ExtensionPoint>();
	
	// User defined extention Listeners
	private static List<ExtensionsListener> registryListeners = new ArrayList<ExtensionsListener>(5);

	// Container for Plugins
	private static HashMap<String, Plugin> plugins = new HashMap<String, Plugin>();
	
	// Command Line Parameters
	private static String[] args = null;

	
	/**
	 * Extention Manager needs Command Line Parameters. This are used by the Plattform and
	 * are available for user defined Plugins.
	 * 
	 * @param args - Command Line Parameters
	 */
	public ExtensionManager( String[] args )
	{
		// The arguments sit in a static field so getArgumentValue, which init also uses, can read
		// them; init must therefore run after this assignment.
		this.args = args;
		init();
	}
	
	
    /**
     * Initializes Paltform and Plugins
     * 
     */
    void init() 
    {
    	// Register root ExtensonPoint
    	ExtensionPoint root = new ExtensionPoint(null);
    	// "root" is the point given to extensions whose point attribute is null.
    	registerExtensionPoint("root", root);
    	
    	// Register Runner Extension Point. Extensions are registered as "Runnable"
    	ExtensionPoint runners = new ExtensionPoint(null);
    	registerExtensionPoint(RUN_EXTENSION_POINT, runners);
    	
    	try
    	{
    			// If Plattform Configuration is available load it. 
				Properties baseConfig = new Properties();
				// The default applies only when the properties file does not set this key. The
				// value is a comma-separated list of directories, and relative ones are resolved
				// against the working directory.
				baseConfig.setProperty("trizia.plugin.dirs", "plugins");   	// Set the default value for trizia.plugin.dirs: plugins
				File file = new File("config/baseconfig.properties");		// Plugin Directories can be specified in baseconfig.properties 
				if(file.exists())
				{
					baseConfig.load(new FileInputStream(file));	   // Load baseconfig.properties if present
				}
				String[] dirs = baseConfig.getProperty("trizia.plugin.dirs").split(",");	// Get Plugin Directories
				
    			HashMap<String, PluginDescriptor> mplugins = new HashMap<String, PluginDescriptor>();
    			// Every directory writes into the same map, so a plugin id seen in several
    			// directories keeps only its highest version, and the losing copies are deleted
    			// from disk.
    			for(int i=0;dirs != null && i < dirs.length;i++)
    			{
    				// All Plugins from all Plugin Directories are added to mplugins
    				findPlugins( mplugins, new File(dirs[i]) );
    			}
    	    	
    			// Now look for a plugin descriptor on the class path
    			String url = getArgumentValue("pluginurl", "/config/plugin.xml");
    			// The descriptor is looked up as a resource of ExtensionManager's class; the
    			// "pluginurl" argument can name a different resource.
    			loadFromURL( mplugins, url );

    	    	// Now load all Plugins to the Class Loader - no Extentions
        		Iterator<String> iter = mplugins.keySet().iterator();
        		while(iter.hasNext())
        		{
        			String pluginid = iter.next();
        			PluginDescriptor pd = mplugins.get(pluginid);
        			// loadPlugin skips ids already loaded as dependencies of an earlier plugin, so
        			// each plugin is loaded once whatever order the map iterates in.
        			loadPlugin(mplugins, pd);
        		}
        		
        		// Register Extentions, when all Plugins are loaded
        		for(Plugin plugin : plugins.values())
        		{
        			// Only now are the extension points of all plugins registered, so an extension
        			// can target a point declared by any plugin.
        			registerExtensions(plugin);
        		}
        		
        		// Start all side threads from plattform and modules
        		ExtensionPoint point = ExtensionManager.getExtensionPoint(RUN_EXTENSION_POINT);
        		Iterator<Extension> iter1 = point.getExtensions().iterator();
        		while(iter1.hasNext())
        		{
        			Extension extension = iter1.next();
                    // Each runner starts on its own thread; a runner that fails to start is
                    // printed and the others still start.
                    startExtension(extension);
        		}        		
			}
			catch (Exception e)
			{
				// A failure such as a malformed descriptor or a missing dependency is printed and
				// ends initialization at that step, leaving later plugins unloaded and runners
				// unstarted.
				e.printStackTrace();
			}
    }
    
    
    /**
     * The Plugin file is <strong>plugin.xml</strong>.
     * 
     * @param dir
     * @throws ParserConfigurationException 
     * @throws IOException 
     * @throws SAXException 
     * 
     */
    private static HashMap<String, PluginDescriptor> findPlugins( HashMap<String, PluginDescriptor> foundPlugins, File dir ) throws ParserConfigurationException, IOException, SAXException
    {
    	// In each subdirectory pluginx.xml is preferred over plugin.xml, and a descriptor with the
    	// id de.bramezo.trizia is ignored. A directory that does not exist leaves the map
    	// unchanged.
    	if(dir.exists())
    	{
    		File[] dirs = dir.listFiles();
    		for(int i = 0;i < dirs.length;i++)
    		{
    			File pluginDescriptor = new File(dirs[i], "pluginx.xml"); // For testing...
    			if(!pluginDescriptor.exists())
    			{
        			pluginDescriptor = new File(dirs[i], "plugin.xml");
    			}
    			if(pluginDescriptor.exists())
    			{
    				Document doc = Trizia.read(pluginDescriptor);
    				Element pluginElement = doc.getDocumentElement();
    				String id = pluginElement.getAttribute("id");
    				if(id.equals("de.bramezo.trizia"))
    				{
    					continue;
    				}
    				String version = pluginElement.getAttribute("version");
    				PluginDescriptor pd = new PluginDescriptor();
    				pd.dir = dirs[i].toString();
    				pd.version = version;
    				pd.xml = doc;

    				// Duplicates are settled by version. If the version already in the map is
    				// equal or higher, the directory just found is deleted; otherwise the new one
    				// replaces it and the old directory is deleted. Example: an existing 1.2
    				// against a new 1.10 compares as 1, so 1.2 is replaced and removed.
    				PluginDescriptor pde = foundPlugins.get(id);
    				if(pde == null)
    				{
    					foundPlugins.put(id, pd);
    					System.out.println("Found new Plugin, or Plugin with higher version: " + id + "; " + version);
    				}    				
    				else
    				{
    					if(compareVersions(pde.version, pd.version) <= 0)
    					{
    						System.out.println("Deleting OLD Plugin. Version: " + id + "; " + version + "; " + pd.dir);
    						delete(new File(pd.dir), true);
    					}
    					else
    					{
        					foundPlugins.put(id, pd);
        					System.out.println("Found new Plugin, or Plugin with higher version: " + id + "; " + version);
        					System.out.println("Deleting OLD Plugin. Version: " + id + "; " + pde.version + "; " + pde.dir);
        					delete(new File(pde.dir), true);
    					}
    				}
    			}
    		}
    	}
    	return foundPlugins;
    }
    
    /**
     * Compares two Plugin versions in the form of Major.Minor.BugFix
     * 
    * @return 0 if versionen are equal, 1 if left version is lower, -1 if right version is lower
    * 
    */
   private static int compareVersions(String version, String version2)
   {
	   // Parts are compared as numbers, so 1.10 ranks above 1.9, and a non-numeric part throws
	   // NumberFormatException. When the shared parts match, the version with more parts counts as
	   // higher: comparing 1.2 with 1.2.0 gives 1.
	   int ret = 0;
	   String[] s1 = version.split("\\.");
	   String[] s2 = version2.split("\\.");
	   
	   int[] v1 = new int[ s1.length ];
	   int[] v2 = new int[ s2.length ];

	   for(int i = 0;i < v1.length;i++)
	   {
		   v1[i] = Integer.parseInt(s1[i]);
	   }
	   for(int i = 0;i < v2.length;i++)
	   {
		   v2[i] = Integer.parseInt(s2[i]);
	   }
	   
	   int length = v1.length > v2.length ? v2.length : v1.length;
	   for(int i = 0;i < length;i++)
	   {
		   if(v1[i] < v2[i])
		   {
			   ret = 1;
			   break;
		   }
		   else if(v1[i] > v2[i])
		   {
			   ret = -1;
			   break;
		   }
	   }
	   if(ret == 0 && v1.length != v2.length)
	   {
		   ret = v1.length > v2.length ? -1 : 1;
	   }
	   return ret;
   }
   
 
    /**
     * Reads the descriptor found as a class path resource and merges it into the map with the same
     * version rule as findPlugins.
     */
    private static HashMap<String, PluginDescriptor> loadFromURL( HashMap<String, PluginDescriptor> foundPlugins, String surl  ) throws ParserConfigurationException, IOException, SAXException
    {
    	URL url = ExtensionManager.class.getResource(surl);
		if(url != null)
		{
			Document doc = Trizia.read(url);
			Element pluginElement = doc.getDocumentElement();
			String id = pluginElement.getAttribute("id");
			String version = pluginElement.getAttribute("version");
			PluginDescriptor pd = new PluginDescriptor();

			pd.version = version;
			
			String tmp = url.toString();
			tmp = tmp.substring(0, tmp.lastIndexOf("/"));
			// Example: file:/a/b/config/plugin.xml gives file:/a/b, and
			// jar:file:/x/p.jar!/config/plugin.xml gives jar:file:/x/p.jar!.
			pd.dir = tmp.substring(0, tmp.lastIndexOf("/")); // Descriptor is <dir>/config/plugin.xml - go up two levels
			pd.xml = doc;

			PluginDescriptor pde = foundPlugins.get(id);
			if(pde == null)
			{
				foundPlugins.put(id, pd);
				System.out.println("Found new Plugin, or Plugin with higher version: " + id + "; " + version);
			}    				
			else
			{
				if(compareVersions(pde.version, pd.version) <= 0)
				{
					System.out.println("Deleting OLD Plugin. Version: " + id + "; " + version + "; " + pd.dir);
					delete(new File(pd.dir), true);
				}
				else
				{
					foundPlugins.put(id, pd);
					System.out.println("Found new Plugin, or Plugin with higher version: " + id + "; " + version);
					System.out.println("Deleting OLD Plugin. Version: " + id + "; " + pde.version + "; " + pde.dir);
					delete(new File(pde.dir), true);
				}
			}
		}
    	return foundPlugins;
    }
    
	/**
	 * Children are deleted before their directory because File.delete fails on a non-empty
	 * directory. Results of delete are ignored, and with rekursiv false a non-empty directory
	 * stays.
	 */
	private static void delete(File file, boolean rekursiv) throws IOException
	{
		if(!file.exists())
		{
			return;
		}
		if(file.isDirectory() && rekursiv)
		{
			String[] files = file.list();
			for(int i = 0;i < files.length;i++)
			{
				File f = new File(file, files[i]);
				delete(f, rekursiv);
			}
		}
		file.delete();
	}
    
    private static void loadPlugin(HashMap<String, PluginDescriptor> allplugins, PluginDescriptor pd) throws MalformedURLException
    {
    	Element pluginElement = pd.xml.getDocumentElement();
		Plugin plugin = new Plugin(pluginElement);
		// A dir containing ":/" is taken as a URL and gets a trailing slash so it names a
		// directory; any other dir is a plain path turned into a file URL.
		if(pd.dir.contains(":/"))
		{
			// Remote Plugin. Dir is a URL
			plugin.setPath(new URL(pd.dir + "/"));
		}
		else
		{
			// Local Plugin. URL Path is fixed to file:/
			plugin.setPath(new File(pd.dir).toURI().toURL());
		}
		String id = pluginElement.getAttribute("id");

		System.out.println("ID: "+id+"; PATH: "+plugin.getPath());
		
		String version = pluginElement.getAttribute("version");
		// An id that is already loaded is skipped, which also ends the recursion for shared
		// dependencies.
		if(plugins.get(id) == null)
		{
			// A loader already registered under this id is reused rather than replaced.
			ExtensionClassLoader cl = ExtensionClassLoader.getClassLoader(id);
			if(cl == null)
			{
				cl = new ExtensionClassLoader(ExtensionManager.class.getClassLoader(), id);
			}
			// Development mode is on when the "development" argument is followed by true or the
			// development system property is true. Its output directory is added first, so its
			// classes win over the plugin directory's.
			if("true".equals(getArgumentValue("development", "false")) || "true".equals(System.getProperty("development", "false")))
			{
				System.out.println("Development Mode aktive. Adding Plugins output path to the classpath: ../../"+id+"/out");
				cl.addClassPathElement( "../../"+id + "/out");
			}
			plugin.setClassLoader(cl);
			System.out.println("Adding Classpath element: "+pd.dir);
			// The plugin directory comes before the pathelement entries, and each of those is
			// resolved relative to that directory.
			cl.addClassPathElement(pd.dir);

			List<Element> nodes = pluginElement.selectElements("classpath/pathelement");
			Iterator<Element> iter = nodes.iterator();
			while(iter.hasNext())
			{
				Element pathElement = iter.next();
				String path = pathElement.getAttribute("value");
				File f = new File(pd.dir, path);
				System.out.println("Adding Classpath element: "+f);
				cl.addClassPathElement(f.getPath());
			}
			
			System.out.println("Loading Plugin: " + id + " " + version);
			nodes = pluginElement.selectElements("dependencies/plugin");
			iter = nodes.iterator();
            // Dependencies are loaded depth-first before this plugin is recorded. A dependency
            // still missing from plugins afterwards raises a RuntimeException, which aborts init.
            while(iter.hasNext())
            {
                Element dplugin = iter.next();
                String did = dplugin.getAttribute("id");
				System.out.println("Plugin "+getDeclaringPlugin(dplugin)+" requires plugin: " + did);
                Object dependency = plugins.get(did);
                
                if(dependency == null)
                {
                	PluginDescriptor dpd = allplugins.get(did);
                	loadPlugin(allplugins, dpd);
                }
                else
                {
                	System.out.println("Required Plugin already loaded: "+did);
                }
                dependency = plugins.get(did);
                if(dependency == null)
                {
                    throw new RuntimeException("Required Plugin is not found: " + did);
                }
            }
            // Extension points are registered before the plugin is recorded and before init
            // registers any extension.
            registerExtensionPoints(plugin);
			System.out.println("Plugin loaded: " + id + "; version: " + version);
			plugins.put(id, plugin);
		}
	}

	
	/**
	 * Finds the owning plugin through the id attribute of the element document's root; the result
	 * is null if that plugin is not recorded yet.
	 */
	public static Plugin getDeclaringPlugin( Element el )
	{
		Document doc = el.getOwnerDocument();
		Element pluginElement = doc.getDocumentElement();
		String id = pluginElement.getAttribute("id");
		return plugins.get(id);
	}
	
	public static Plugin getPlugin( String id )
	{
		return plugins.get(id);
	}
	
	public static void dump()
	{
		Iterator<String> iter = plugins.keySet().iterator();
		while(iter.hasNext())
		{
			System.out.println(""+iter.next());
		}
	}
	
	public static void addExtensionsListener( ExtensionsListener listener )
	{
		registryListeners.add(listener);
	}
	
	/**
	 * A second point under the same name replaces the first, and extensions already added to the
	 * old point stay with it.
	 */
	public static void registerExtensionPoint( String name, ExtensionPoint epoint )
	{
		extensionPoints.put(name, epoint);
	}
	
	public static void unregisterExtensionPoint( String name )
	{
		extensionPoints.remove(name);
	}

	
	public static void registerExtensions( Plugin plugin ) throws MalformedURLException 
    {
		List<Element> nodes = plugin.getXml().selectElements("extension");
		Iterator<Element> iter = nodes.iterator();
		Extension extension = null;
		while(iter.hasNext())
		{
		    Element eextension = iter.next();
            extension = new Extension(eextension);
            extension.setPlugin(plugin);
            String epoint = eextension.getAttribute("point");
            ExtensionPoint point = null;
            // Only a null attribute falls back to root.
            if(epoint == null)
            {
            	epoint = "root";
            }
            LOG.fine("EXT POINT: " + epoint);
            point = extensionPoints.get(epoint);
            // An extension naming an unknown point is logged and skipped, and listeners are not
            // told about it.
            if(point == null)
            {
                LOG.warning("Undefined ExtensionPoint: "+epoint+" in plugin: "+plugin.getPath());
                continue;
            }
            point.addExtension(extension);
            ExtensionEvent evt = new ExtensionEvent(extension);
            // Listeners are called on the calling thread, in the order they were added, once for
            // each extension registered.
            for(int i = 0;i < registryListeners.size();i++)
            {
                ExtensionsListener l = registryListeners.get(i);
                l.extensionRegistered(evt);
            }
        } 
    }
	
	public static void registerExtensionPoints( Plugin plugin ) throws MalformedURLException 
    {
        List<Element> nodes  = plugin.getXml().selectElements("extension-point");
        Iterator<Element> iter = nodes.iterator();
        ExtensionPoint extPoint = null;
        while(iter.hasNext())
        {
            Element eepoint = iter.next();
            extPoint = new ExtensionPoint(eepoint);
            String id = eepoint.getAttribute("id");
            // A later declaration with the same id replaces the earlier point.
            extensionPoints.put(id, extPoint);
            LOG.fine("register extension point: " + id);
        } 
    }
    
	private void startExtension( Extension ext )
	{
        // Extensions whose runClass attribute is null are ignored. The class is loaded through
        // ExtensionManager's own class loader and needs an accessible no-argument constructor, and
        // it must implement Runnable. Any failure is printed and only this runner is skipped.
        String clazz = ext.getXml().getAttribute("runClass");
        if(clazz != null)
        {
        	try
        	{
                ClassLoader loader = this.getClass().getClassLoader();
        		Class<?> cl = loader.loadClass(clazz);
        		Runnable runner = (Runnable)cl.newInstance();
        		Thread t = new Thread(runner, "Starter " + clazz);
        		t.start();
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}
        }
	}
	
    public static ExtensionPoint getExtensionPoint(String extPoint)
    {
    	return extensionPoints.get(extPoint);
    }     
    
    
    public static String[] getArguments()
    {
    	return args;
    }
    
    public static String getArgumentValue(String arg, String defaultValue)
    {
        // Example: with args {"pluginurl", "/p.xml"} the key pluginurl returns "/p.xml". A key
        // that is absent, or is the last argument, returns defaultValue. The first match wins, and
        // args must have been set by the constructor.
        for(int i = 0;i < args.length;i++)
        {
            if(args[i].equals(arg) && i + 1 < args.length)
            {
                return args[i + 1];
            }
        }
        return defaultValue;
    }

	public static Enumeration<URL> getResourcesFromDir(String name) throws IOException
	{
		// Delegates to the loader registry, so at least one plugin loader must have been created.
		return ExtensionClassLoader.getResourcesFromDir(name);
	}
}
