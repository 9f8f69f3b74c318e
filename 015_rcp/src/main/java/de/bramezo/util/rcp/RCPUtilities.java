package de.bramezo.util.rcp;

import de.bramezo.log.Log;
import de.bramezo.util.LocalizerLoader;
import de.bramezo.util.Utilities;
import de.bramezo.util.progress.ProgressEvent;
import de.bramezo.util.progress.ProgressListener;
import de.bramezo.util.rcp.io.Md5InputStream;
import de.bramezo.util.rcp.timer.RCPTimerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A collection of utility classes.<br>
 */
public class RCPUtilities extends Utilities
{
    /**
     * Shared by every isValidDate call, which overwrites its fields each time.
     */
    private static GregorianCalendar m_cal;
    /**
     * Cached result of getSpeed in operations per second; 0 means no measurement has been made
     * yet.
     */
    private static long m_speed;

    
    private static Pattern urlPattern;
    
    static {
        m_cal = new GregorianCalendar();
        urlPattern = Pattern.compile("^[a-zA-Z]+://");
    }
    
    private RCPUtilities()
    {
        // not called
    }
    

    /**
     * Determines how often it is able to make some arithmetic operation in one second.
     * 
     * @param cached
     *            results may be cached and reused
     * @param max_delta
     *            time during the measurement will be taken.
     * @return number of operations per second.
     */
    public static long getSpeed(boolean cached, int max_delta)
    {
        // On the first call a 500 ms warm-up run is made and its result thrown away; m_speed is
        // set to 1 first so that the nested call skips this block instead of recursing.
        if (m_speed == 0)
        {
            // warm up
            m_speed = 1;
            getSpeed(false, 500);
            m_speed = 0;
        }
        // Windows of 100 ms or less become one second, so the division on line 98 never divides by
        // zero.
        if (max_delta <= 100)
        {
            max_delta = 1000; // one second
        }
        // A cached value is only returned when it is positive, so a reset to 0 always forces a new
        // measurement.
        if (cached && (m_speed > 0))
        {
            return m_speed;
        }
        long start = System.currentTimeMillis();
        m_speed = 0;
        double d = 0;
        String x = "ABCS";
        while (System.currentTimeMillis() < start + max_delta)
        {
            double value = 1.9564738456374E07 * m_speed;
            m_speed++;
            String text = ":" + value;
        }
        // Scales the iteration count to one second, e.g. 250000 iterations in a 500 ms window give
        // 500000.
        m_speed = (long) (1000.0 * m_speed / max_delta);
        return m_speed;
    }

    /**
     * Reads all bytes from the given stream and returns it as byte array.
     * 
     * @param stream
     *            input stream
     * @return all bytes of the stream
     */
    public static byte[] readAll(InputStream stream) throws IOException
    {
        // Starts with a 100000 byte buffer, which grows as needed.
        return readAll(stream, 100 * 1000);
    }

    /**
     * Reads all bytes from the given stream and returns it as byte array.
     * 
     * @param stream
     *            input stream
     * @param length
     *            init stream size.
     * @return all bytes of the stream
     */
    public static byte[] readAll(InputStream stream, int length) throws IOException
    {
        return readAll(stream, length, null);
    }

    /**
     * Reads all bytes from the given stream and returns it as byte array.
     * 
     * @param stream
     *            input stream
     * @param length
     *            init stream size.
     * @return all bytes of the stream
     */
    public static byte[] readAll(InputStream stream, int length, ProgressListener listener) throws IOException
    {
        stream = new BufferedInputStream(stream);
        // A length of at least 1 is needed because doubling 0 would never grow the buffer.
        if (length <= 0)
        {
            length = 1;
        }
        byte[] data = new byte[length];
        int count = stream.read(data, 0, length);
        int offset = 0;
        while (count != -1)
        {
            offset += count;
            // When the buffer is full its size doubles (4, 8, 16, ...), so the next read always
            // has at least one free byte.
            if (offset == length)
            {
                length *= 2;
                data = (byte[]) resizeArray(data, length);
            }
            count = stream.read(data, offset, length - offset);
            if (count == 0)
            {
                try
                {
                    Thread.currentThread().wait(100);
                }
                catch (Exception e)
                {
                    Log.getRootLogger().warn(e);
                }
                continue;
            }
            if (listener != null)
                listener.update(new ProgressEvent(stream, stream, offset, 0, ""));
        }
        // Trims the buffer to the bytes actually read; an empty stream gives a zero-length array.
        byte[] newData = (byte[]) resizeArray(data, offset);
        if (listener != null)
            listener.finished(new ProgressEvent(stream, stream, offset, 0, ""));
        return newData;
    }

    public static Object resizeArray(Object oldArray, int newSize)
    {
        // Uses the old array's component type, so primitive arrays work too. Copies min(old, new)
        // elements: shrinking truncates, and growing leaves default values (0 or null) at the end.
        Object newArray = Array.newInstance(oldArray.getClass().getComponentType(), newSize);
        System.arraycopy(oldArray, 0, newArray, 0, Array.getLength(oldArray) < newSize ? Array.getLength(oldArray) : newSize);
        return newArray;
    }

    /**
     * Converts the given vector to a array
     * 
     * @param vector
     *            the vector whicht should converted to an array.
     * @return an array of all elements of the given vector
     */
    public static Object getArray(Vector vector)
    {
        return getArray(vector, null);
    }

    /**
     * Converts the given vector to a array
     * 
     * @param vector
     *            the vector whicht should converted to an array.
     * @return an array of all elements of the given vector
     */
    public static Object getArray(Vector vector, Class clazz)
    {
        // Without a class, the element type is taken from the first element. An empty vector then
        // throws, and elements of another type make Array.set throw IllegalArgumentException.
        if (clazz == null)
        {
            clazz = vector.elementAt(0).getClass();
        }
        Object array = Array.newInstance(clazz, vector.size());
        int n = Array.getLength(array);
        for (int i = 0; i < n; i++)
        {
            Array.set(array, i, vector.elementAt(i));
        }
        return array;
    }

    public static Vector getVector(Object[] array)
    {
        Vector vector = new Vector();
        int n = Array.getLength(array);
        for (int i = 0; i < n; i++)
        {
            vector.addElement(Array.get(array, i));
        }
        return vector;
    }

    /**
     * returns true, if the given year, month and day values identifies a valid date. Returns false, if the date is
     * invalid or the values are out of bounds.
     * 
     * @param year
     *            year value
     * @param month
     *            month value
     * @param day
     *            day value
     * @return true, if the date exists
     */
    public static synchronized boolean isValidDate(int year, int month, int day)
    {
        // Months are 1-based here and 0-based in Calendar. The lenient calendar rolls values over,
        // e.g. 2021-02-30 becomes March 2, so the comparison below fails for any out-of-range
        // part.
        m_cal.set(year, month - 1, day);
        int testYear = m_cal.get(GregorianCalendar.YEAR);
        int testMonth = m_cal.get(GregorianCalendar.MONTH) + 1;
        int testDay = m_cal.get(GregorianCalendar.DAY_OF_MONTH);
        return (year == testYear && month == testMonth && day == testDay);
    }

    public static void copy(File source, File dest) throws IOException
    {
        copy(source, dest, false);
    }

    /**
     * copys the file 'source' to the new file 'dest'.
     * 
     * @param source
     *            the source file
     * @param dest
     *            the destination file
     */
    public static void copy(File source, File dest, boolean overwrite) throws IOException
    {
        // Only an existing regular file blocks the copy; an existing directory is merged into.
        if (dest.isFile() && dest.exists() && !overwrite)
        {
            throw new IOException("File " + dest.getCanonicalPath() + " exists");
        }
        if (source.isDirectory())
        {
            // it is a directory
            String[] list = source.list();
            if (!dest.exists())
            {
                dest.mkdirs();
            }
            for (int i = 0; i < list.length; i++)
            {
                // Passes overwrite down, so each file inside is checked on its own.
                copy(new File(source, list[i]), new File(dest, list[i]), overwrite);
            }
        }
        else
        {
            // It is a file
            InputStream fin = new BufferedInputStream(new FileInputStream(source));
            OutputStream fout = new BufferedOutputStream(new FileOutputStream(dest));
            copy(fin, fout);
            fin.close();
            fout.close();
            // Runs after the output is closed, so writing the last buffered bytes cannot replace
            // the copied timestamp.
            dest.setLastModified(source.lastModified());
        }
    }

    public static void copy(InputStream input, OutputStream output) throws IOException
    {
        // Copies in 64 KiB blocks. A read of 0 writes nothing and the loop goes on; only -1 ends
        // it.
        byte[] block = new byte[64 * 1024];
        for (int i = input.read(block); i >= 0; i = input.read(block))
        {
            output.write(block, 0, i);
        }
    }

    /**
     * Deletes the File (or directory) 'file'
     * 
     * @param file
     *            the file which should deleted.
     */
    public static void delete(File file) throws IOException
    {
        delete(file, true);
    }

    /**
     * Deletes the File (or directory) 'file'
     * 
     * @param file
     *            the file which should deleted.
     */
    public static void delete(File file, boolean recursive) throws IOException
    {
        // A missing file is not an error; it is only logged at debug level.
        if (!file.exists())
        {
            Log.getRootLogger().debug("File " + file + " not found! (Utilities.delete)");
            return;
        }
        // Children are deleted first because a non-empty directory cannot be deleted. Without
        // recursion, a non-empty directory stays and the failed delete is ignored.
        if (file.isDirectory() && recursive)
        {
            // directory
            String[] list = file.list();
            for (int i = 0; i < list.length; i++)
            {
                delete(new File(file, list[i]), recursive);
            }
        }
        file.delete();
    }

    /**
     * Returns the file uri for this file.
     * 
     * @param filename
     *            the name of the file as text
     * @return an ascii compatible File URI
     * @throws IOException
     *             can not find canonical file name
     * @throws MalformedURLException
     */
    public static URL createFileURL(String filename) throws IOException, MalformedURLException
    {
        File file = new File(filename);
        return createFileURL(file);
    }

    /**
     * Returns the file uri for this file.
     * 
     * @param file
     *            the the file
     * @return an ascii compatible File URI
     * @throws IOException
     *             can not find canonical file name
     * @throws MalformedURLException
     */
    public static URL createFileURL(File file) throws IOException, MalformedURLException
    {
        String filename = file.getCanonicalPath().replace('\\', '/');
        String prefix = "file://";
        if (!filename.startsWith("/"))
            prefix += "/";
        String url = prefix + filename;
        // The trailing slash makes relative URLs resolve inside the directory.
        if (file.isDirectory())
            url += "/";
        return new URL(url);
    }
    
    public static boolean isURL(String path)
    {
        if(path != null)
        {
            Matcher m = urlPattern.matcher(path);
            return m.find();
        }
        
        return false;
    }

    /**
     * Unpacks the given jar file.
     * 
     * @param jarFile
     *            filename of the jar file
     * @param targetPath
     *            target directory where to place all files of the jar file.
     * @throws IOException
     */
    public static void unjar(String jarFile, File targetPath) throws IOException
    {
        JarFile jar = new JarFile(jarFile);
        Enumeration jarEnum = jar.entries();
        targetPath.mkdirs();
        // The canonical target with a trailing separator makes the prefix check reject siblings
        // such as "/out2" when the target is "/out".
        String targetDir = targetPath.getCanonicalPath();
        if (!targetDir.endsWith(File.separator))
        {
            targetDir += File.separator;
        }
        while (jarEnum.hasMoreElements())
        {
            JarEntry jarEntry = (JarEntry) jarEnum.nextElement();
            if (!jarEntry.isDirectory())
            {
                File file = new File(targetPath, jarEntry.getName());
                // An entry resolving outside the target, such as "../x", aborts the whole unpack.
                // Entries already written stay on disk.
                if (!file.getCanonicalPath().startsWith(targetDir))
                {
                    jar.close();
                    throw new IOException("Jar entry " + jarEntry.getName() + " is outside of the target directory");
                }
                // mkdirs also creates a directory at the file's own path; the delete removes that
                // last one so the file can be written.
                file.mkdirs();
                file.delete();
                // Each entry is held fully in memory before it is written.
                byte[] b = readAll(jar.getInputStream(jarEntry));
                FileOutputStream out = new FileOutputStream(file);
                out.write(b);
                out.close();
            }
        }
        jar.close();
    }

    /**
     * creates a jar file from the given path
     * 
     * @param jarFile
     *            name of the jar file
     * @param path
     *            the path, which should be compressed.
     */
    public static void jar(String jarFile, File path, File manFile) throws IOException
    {
        JarOutputStream jos = null;
        if (manFile == null)
            jos = new JarOutputStream(new FileOutputStream(jarFile));
        else
        {
            FileInputStream fin = new FileInputStream(manFile);
            Manifest man = new Manifest(fin);
            fin.close();
            // The manifest in the source tree is deleted from disk so it is not stored a second
            // time next to the one given to JarOutputStream.
            new File(path, "/META-INF/MANIFEST.MF").delete();// darf nicht mitgespeichert werden!
            jos = new JarOutputStream(new FileOutputStream(jarFile), man);
        }
        // Adding 1 skips the separator, so names are relative: under "build/classes",
        // "build/classes/a/B.class" becomes "a/B.class".
        jar(jos, path, path.toString().length() + 1);
        jos.finish();
        jos.flush();
        jos.close();
    }

    private static void jar(JarOutputStream jos, File path, int len) throws IOException
    {
        // Directories get no entries of their own; only files are stored, with their relative path
        // as name.
        File[] files = path.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isDirectory())
            {
                jar(jos, files[i], len);
            }
            else
            {
                FileInputStream in = new FileInputStream(files[i]);
                byte[] bytes = readAll(in);
                in.close();
                String string = files[i].toString();
                string = string.substring(len);
                string = replace(string, "\\", "/");
                JarEntry jarEntry = new JarEntry(string);
                jos.putNextEntry(jarEntry);
                jos.write(bytes);
                jos.closeEntry();
            }
        }
    }
    
    public static String md5(File file) throws IOException
    {
        FileInputStream is = new FileInputStream(file);
        String ret = md5(is);
        is.close();
        return ret;
    }
    
    public static String md5(InputStream is) throws IOException
    {
        Md5InputStream in = new Md5InputStream(new BufferedInputStream(is));
        byte[] block = new byte[64 * 1024];
        // Reads to the end only to feed the digest; the data is discarded. The stream is not
        // closed here.
        for(int i = in.read(block); i >= 0; i = in.read(block))
        {
            // Nop
        }
        return in.getMd5();
    }
    
    /**
     * Returns the absolute path to the deepest file in both files.<br>
     * For i.e.: file_1 is '/home/smith/test1/file.txt' and file_2 is '/home/smith/test2/test.txt' the the following file will
     * be returned <b>/home/smith/</b>
     * @param file_1 first file
     * @param file_2 scond file
     * @return the common path for the given files.
     */
    public static File getCommonPath(File file_1, File file_2)
    {
        // Builds each ancestor chain root-first and compares level by level. The result is null
        // when even the roots differ, e.g. different drives, or one path relative and one
        // absolute.
        List dirs_1 = new ArrayList(10);
        List dirs_2 = new ArrayList(10);
        String path = toUnixPath(file_1.getPath());
        for(File f = new File(path); f != null; f = f.getParentFile())
        {
            dirs_1.add(0,f);
        }
        path = toUnixPath(file_2.getPath());
        for(File f = new File(path); f != null; f = f.getParentFile())
        {
            dirs_2.add(0,f);
        }
        File commonPath = null;
        for(int i = 0; i < dirs_1.size() && i < dirs_2.size(); i++)
        {
            // /home/user/...
            File file = (File) dirs_1.get(i);
            File file_tmp = (File) dirs_2.get(i);
            if(file.equals(file_tmp))
            {
                // The first shared element is the root; each later match appends its name,
                // rebuilding the shared prefix.
                if(commonPath == null)
                    commonPath = file;
                else
                    commonPath = new File(commonPath,file.getName());
            }
            else
            {
                // breche die Suche inden den Dateien ab
                break;
            }
        }
        return commonPath;
    }
    
    public static File getRelativeFile(File pathTo)
    {
        File relFile = null;
        try
        {
            relFile = getRelativeFile(new File(".").getCanonicalFile(), pathTo);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return relFile;
    }
    
    public static File getRelativeFile(File pathFrom, File pathTo)
    {
        try
        {
            // If canonicalizing fails, the paths are used as given.
            pathFrom = pathFrom.getCanonicalFile();
            pathTo = pathTo.getCanonicalFile();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        File commonPath = getCommonPath(pathFrom, pathTo);
        // Without a common root, e.g. on different drives, there is no relative path.
        if(commonPath == null)
        {
            return pathTo;
        }
        
        String pathFromName = toUnixPath(pathFrom.getPath());
        String pathToName = toUnixPath(pathTo.getPath());
        String commonPathName = toUnixPath(commonPath.getPath());
        File ret = null;
        // For each level between pathFrom and the common path, one "../" is added: from
        // /home/smith to /home/jones/mail the common path is /home, giving "../jones/mail".
        if(pathFromName.length() > commonPathName.length())
        {
            File file = new File(pathFromName);
            String dots = "";
            while(!file.equals(commonPath))
            {
                // dort wieder nach oben
                dots += "../";
                file = file.getParentFile();
            }
            
            // Root "/" has length 1, so substring(1) strips just the leading slash. Otherwise the
            // remainder keeps a leading separator, which new File(parent, child) absorbs.
            if(commonPathName.equals("/"))
            {
                ret = new File(dots,pathToName.substring(1));
            }
            else
            {
                ret = new File(dots,pathToName.substring(commonPathName.length()));
            }

        }
        else
        {
            // gehe den Weg größtenteils hin
            if(commonPathName.equals("/"))
            {
                ret = new File(pathToName.substring(1));
            }
            else
            {
                // pathFrom is the common path itself, e.g. from /home/smith to /home/smith/abc
                // gives "./abc".
                ret = new File(".",pathToName.substring(commonPathName.length()));
            }
        }
        return ret;
    }

    /**
     * Prints sample relative paths for manual checking and always ends the JVM with
     * System.exit(0).
     */
    public static void main(String[] args)
    {
        try
        {
            File fileFrom = new File("/home/smith").getAbsoluteFile();
            System.out.println(fileFrom);
            File fileTo = new File("\\daten");
            System.out.println(getRelativeFile(fileFrom,fileTo));
            fileTo = new File(fileFrom,"abc");
            System.out.println(getRelativeFile(fileFrom,fileTo));
            fileTo = new File("/home/jones/mail");
            System.out.println(getRelativeFile(fileFrom,fileTo));
            
            File ret = getRelativeFile(fileFrom,fileTo);
            System.out.println(ret.exists());
            System.out.println(new File(fileFrom.getPath(),ret.getPath()));
            System.out.println(new File(fileFrom.getPath(),ret.getPath()).getCanonicalPath());
            System.out.println(getRelativeFile(new File("build.xml")));
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        System.exit(0);
    }

    /**
     * Logs the memory status to log. This method does give a hint where a out of memory can be occured.
     * 
     * @param out
     *            the stream where the memory information should be put. On mobile devices this is the system out. On
     *            desktop systems you can use System.err
     */
    public static void printMemoryInfo(PrintStream out)
    {
        out.println("Free Memory: " + Runtime.getRuntime().freeMemory());
        out.println("Total Memory: " + Runtime.getRuntime().totalMemory());
        out.println("Max Memory: " + Runtime.getRuntime().maxMemory());
    }
    
    /**
     * Returns the generice types for the given field. Should be only one element
     * @param field the field to analyze
     * @return the generic types for the given field.
     */
    public static Class<?> getGenericType(Field field)
    {
        // Only the first type argument is returned, e.g. the key type of a Map. A raw or
        // non-generic field gives null. A wildcard or type-variable argument throws
        // ClassCastException because it is not a Class.
        Class ret = null;
        Type type = field.getGenericType();
        if(type instanceof ParameterizedType)
        {
            ParameterizedType pt = (ParameterizedType) type;
            Type[] types = pt.getActualTypeArguments();
            ret = (Class) types[0];
        }
        return ret;
    }
    
    /**
     * Returns the generic types for the return type of the given method.
     * @param method the method to analyze
     * @return the generic types for the given method.
     */
    public Class<?> getGenericType(Method method)
    {
        // Same rules as the field variant, applied to the return type.
        Class ret = null;
        Type type = method.getGenericReturnType();
        if(type instanceof ParameterizedType)
        {
            ParameterizedType pt = (ParameterizedType) type;
            Type[] types = pt.getActualTypeArguments();
            ret = (Class) types[0];
        }
        return ret;
    }

    /**
     * Returns the field with the given name from the class c including all of it's superclasses
     * @param c the class to start search
     * @param fieldName name of the field to be search
     * @return the declared field <code>fieldName</code>
     * @throws SecurityException
     * @throws NoSuchFieldException
     */
    public static Field getDeclaredField(Class c, String fieldName) throws SecurityException, NoSuchFieldException
    {
        Field f = null;
        // Walks up from c, so a subclass field hides a superclass field of the same name. Gives
        // null rather than throwing when no class declares the field.
        while(c != null && f == null)
        {
            try
            {
                f = c.getDeclaredField(fieldName);
            }
            catch (Exception e)
            {
                // Super Klasse durchsuchen
            }
            c = c.getSuperclass();
        }
        return f;
    }
    
    /**
     * Gets all declared fields of the given class and all superclasses of it.
     * @param c the class to search
     * @return List of all available fields
     * @throws SecurityException
     * @throws NoSuchFieldException
     */
    public static List<Field> getDeclaredFields(Class<?> c) throws SecurityException, NoSuchFieldException
    {
        // The class's own fields come first, then each superclass's, including private and static
        // ones; a hidden field appears once per declaring class.
        List<Field> list = new ArrayList<Field>();
        while(c != null)
        {
            try
            {
                Field[] fields = c.getDeclaredFields();
                for(Field f : fields)
                {
                    list.add(f);
                }
            }
            catch (Exception e)
            {
                // Super Klasse durchsuchen
            }
            c = c.getSuperclass();
        }
        return list;
    }
    
    public static void initFactories()
    {
        LocalizerLoader.setLocalizerLoader(new LocalizerLoaderImpl());
        new RCPTimerFactory();
        new RCPThreadContextProvider();
    }
    
    /**
     * Checks the if windows virtual store is used.
     * @return true if windows virtual store is used otherwise false
     * @throws IOException there was a io exception during the test
     */
    public static boolean isVirtualStoreUsed() throws IOException
    {
        boolean ret = false;
                
        if(OperatingSystem.isWindows())
        {
            String current = new File(".").getAbsolutePath();
            String localAppData = System.getenv("LOCALAPPDATA");

            // Remove drive letter and trailing .
            current = current.substring(3, current.length() - 2);
            
            // Creates a probe file in the current directory; if Windows redirects the write, it
            // appears under LOCALAPPDATA\VirtualStore with the path taken from current.
            File testFile = new File(".testVirtualStore");
            testFile.createNewFile();

            ret = (new File(localAppData + "/VirtualStore/" + current + "/.testVirtualStore")).exists();
            
            // The probe file is removed whatever the result.
            testFile.delete();
        }
        return ret;
    }

}
