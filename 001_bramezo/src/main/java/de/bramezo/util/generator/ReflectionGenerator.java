/*
 * Scans the classes under the de.bramezo package tree and, for each class location, writes a
 * ReflectionImpl source file whose newInstance maps a fully qualified class name to a no-argument
 * constructor call. The visitor collects every concrete class that can be assigned to the marking
 * interface and groups them by the location File where it was found. generate then derives the
 * target package and output path from that location and writes an if/else-if chain. A
 * LocalizerLoader is installed before the scan, and the JVM exits after all files are written.
 */
package de.bramezo.util.generator;

import de.bramezo.util.LocalizerLoader;
import de.bramezo.util.gwt.Instantiatable;
import de.bramezo.util.gwt.LocalizerLoaderImpl;
import de.bramezo.util.rcp.ClassUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates the ReflectionImpl from Instantiatable interface. 
 */
public class ReflectionGenerator
{
	public static final Class<?> MARKING_INTERFACE = Instantiatable.class;
	
	public static void main(String[] args) throws IOException
	{
		LocalizerLoader.setLocalizerLoader(new LocalizerLoaderImpl());

		final Map<File, List<Class>> matchingClasses = new HashMap<File, List<Class>>();
		ClassUtilities.visitClasses("de.bramezo", new ClassUtilities.ClassVisitor()
		{
			public void visit(File path, Class clazz)
			{
				// Modifier.isAbstract is also true for interfaces, so the marking interface itself
				// and any sub-interfaces are skipped, along with abstract classes that could not
				// be instantiated with new.
				if (MARKING_INTERFACE.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers()))
				{
					System.out.println(path+" ; "+clazz);
					// Groups by location so that each plugin directory gets one ReflectionImpl
					// listing only its own classes; a key exists only once a class was found.
					List<Class> classes = matchingClasses.get(path);
					if (classes == null)
					{
						classes = new ArrayList<Class>();
						matchingClasses.put(path, classes);
					}
					classes.add(clazz);
				}
			}
		});
		
		for (File path : matchingClasses.keySet())
		{
			generate(path, matchingClasses.get(path));
		}
		System.exit(0);
	}

	private static void generate(File path, List<Class> list) throws IOException
	{
		String plugin = path.getAbsolutePath();
		String base = new File("..").getCanonicalFile().getAbsolutePath();
		// The class location must lie below the parent of the working directory. Its first segment
		// there is the plugin directory, e.g. /ws/de.bramezo.util/bin gives de.bramezo.util.
		plugin = plugin.substring(base.length() + 1);
		plugin = plugin.substring(0, plugin.indexOf(File.separatorChar));
		String pack = plugin;
		// The dotted directory name is also the package, e.g. de.bramezo.util becomes
		// de/bramezo/util.
		plugin = plugin.replace('.', File.separatorChar);
		// E.g. gives /ws/de.bramezo.util/source/java/de/bramezo/util/ReflectionImpl.java;
		// FileOutputStream does not create directories, so that path must already exist.
		File reflectionFile = new File(base, pack + "/source/java/" + plugin + "/ReflectionImpl.java");
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(reflectionFile)));

		String tab = "    ";
		String tab2 = tab + tab;
		String tab3 = tab2 + tab;

		writer.write("package " + pack + ";\r\n\r\n");
		writer.write("public class ReflectionImpl\r\n");
		writer.write(tab + "implements de.bramezo.util.gwt.Reflection\r\n");
		writer.write("{\r\n");
		writer.write(tab + "public Object newInstance(String className)\r\n");
		writer.write(tab + "{\r\n");
		// Writing the null test first lets every class add an else-if branch in the same way,
		// whatever the list's order.
		writer.write(tab2 + "if (className == null) \r\n");
		writer.write(tab2 + "{\r\n");
		writer.write(tab3 + "return null;\r\n");
		writer.write(tab2 + "}\r\n");
		for (Class clazz : list)
		{
			System.out.println("InstantiatableClass: " + clazz);
			// Compares against Class.getName(), so the generated code matches the binary name that
			// callers pass in.
			writer.write(tab2 + "else if (className.equals(\"" + clazz.getName() + "\"))\r\n");
			writer.write(tab2 + "{\r\n");
			writer.write(tab3 + "return new " + clazz.getName() + "( );\r\n");
			writer.write(tab2 + "}\r\n");
		}
		// Names matching no branch fall through to null, as the Reflection contract states.
		writer.write(tab2+ "return null;\r\n");
		writer.write(tab + "}\r\n");
		writer.write("}\r\n");
		writer.close();
	}
}
