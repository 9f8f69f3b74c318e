package de.bramezo.util.rcp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassUtilities 
{
    /**
     * Receives the classpath root (directory or jar file) together with the loaded class.
     */
    public interface ClassVisitor
    {
        public void visit(File f, Class c);
    }
    public static void visitClasses(String pkg, ClassVisitor cv)
        throws IOException
    {
        visitClasses(pkg, cv, new ArrayList<String>());
    }

    /**
     * Searches every class in the classpath.
     * 
     */
    public static void visitClasses(String pkg, ClassVisitor cv, List<String> ignoreList)
        throws IOException
    {
        if(pkg == null)
        {
            // With "" every class name passes the startsWith test.
            pkg = "";
        }
        String path = System.getProperty("java.class.path");
        System.out.println("PATH: " + path);
        // Classpath entries are split on the platform path separator, ':' or ';'.
        String[] classPath = path.split(File.pathSeparator);

        for(int i = 0; i < classPath.length; i++)
        {
            try
            {
                handlePathElement(pkg, classPath[i], cv, ignoreList);
            }
            catch (ClassNotFoundException e)
            {
                // A ClassNotFoundException from one element is printed and the remaining elements
                // are still visited. An IOException propagates and ends the walk.
                e.printStackTrace();
            }
        }
    }

    private static void handlePathElement(String pkg, String element, 
            ClassVisitor visitor, List<String> ignoreList)
        throws ClassNotFoundException, IOException
    {
        // Only existing files ending in ".jar" are opened as archives; every other entry is walked
        // as a directory.
        if(element.endsWith(".jar") && new File(element).isFile())
        {
            handleJar(pkg, element, visitor, ignoreList);
        }
        else
        {
            // dir stays the classpath root so that its prefix can be stripped from each file path.
            handleDirectory(pkg, new File(element), new File(element), visitor, ignoreList);
        }
    }

    private static void handleDirectory(String pkg, File dir, File elementFile, 
            ClassVisitor visitor, List<String> ignoreList)
        throws ClassNotFoundException
    {
        System.out.println("DIR " + elementFile);
        File[] list = elementFile.listFiles();
        // An entry that does not exist or is no directory lists nothing.
        for(int i = 0; list != null && i < list.length; i++)
        {
            File f = list[i];
            if(f.isDirectory())
            {
                handleDirectory(pkg, dir, f, visitor, ignoreList);
            }
            else if(f.getName().endsWith(".class"))
            {
                String n = f.getPath();
                // For example, root "/app/classes" and file "/app/classes/a/b/C.class" give
                // "/a/b/C", then ".a.b.C", then "a.b.C". Only the leading root is cut off, so a
                // root "." keeps the dots of the rest.
                n = n.substring(dir.getPath().length());
                n = n.replace(".class", "");
                n = n.replace(File.separatorChar, '.');
                if(n.startsWith("."))
                {
                    n = n.substring(1);
                }
                // This is a plain prefix test, so "a.b" also accepts "a.bc.X".
                if(n.startsWith(pkg))
                {
                    if(!ignoreList.contains(n))
                    {
                        try
                        {
                            System.out.println("Trying class " + n);
                            // The class is loaded without running its static initializers (GWT
                            // client classes cannot run them in a JVM). Throwable is caught, so
                            // one class that fails to load does not stop the walk.
                            Class<?> cls = Class.forName(n, false, ClassUtilities.class.getClassLoader());
                            visitor.visit(dir, cls);
                        }
                        catch (Throwable t)
                        {
                            System.out.println("Could not load class: " + n);
                            t.printStackTrace();
                        }
                    }
                }
            }
        }
    }
    
    private static void handleJar(String pkg, String element, ClassVisitor visitor, List<String> ignoreList)
        throws IOException
    {
        // now check all the available classes
        Class<?> cls;
        String n;
        JarFile jar = new JarFile(element);
        Enumeration<JarEntry> ee = jar.entries();
        while(ee.hasMoreElements())
        {
            JarEntry en = ee.nextElement();
            n = en.getName();
            if(n.endsWith(".class"))
            {
                n = n.replace(".class", "");
                // Jar entry names always use '/'.
                n = n.replace('/', '.');
                if(n.startsWith("."))
                {
                    n = n.substring(1);
                }
                if(n.startsWith(pkg) && !ignoreList.contains(n))
                {
                    try
                    {
                        System.out.println("Trying class " + n);
                        cls = Class.forName(n, false, ClassUtilities.class.getClassLoader());
                        visitor.visit(new File(element), cls);
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                }
            }
        }
        jar.close();
    }
}
