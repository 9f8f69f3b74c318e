/*
 * Lays out a plugins folder in the working directory, starts the platform through Trizia.main and
 * checks several results: which version is chosen, that the older one is deleted, extension
 * registration at named and root points, each extension's declaring plugin, and resource lookup in
 * a plugin's folder and jar. The second test has two threads load one class through an
 * ExtensionClassLoader at once and expects a single Class defined by that loader.
 */
package de.bramezo.trizia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

/**
 * Starts the platform in the working directory target/ (see pom.xml) on a plugins folder made here.
 */
public class TriziaTest
{
    /**
     * Static, so the test can read what the Runner instance made from runClass recorded; the latch
     * opens once that instance has run.
     */
    static final CountDownLatch started = new CountDownLatch(1);
    static String threadName;

    public static class Runner implements Runnable
    {
        public void run()
        {
            threadName = Thread.currentThread().getName();
            started.countDown();
        }
    }

    /**
     * Writes plugins/<dir>/plugin.xml relative to the working directory, creating the folder
     * first.
     */
    private static void plugin(String dir, String xml) throws Exception
    {
        File d = new File("plugins", dir);
        d.mkdirs();
        Files.write(new File(d, "plugin.xml").toPath(), xml.getBytes("UTF-8"));
    }

    @Test
    public void platformFindsLoadsRegistersAndStarts() throws Exception
    {
        // Two folders of test.a: only 1.0.0 is expected to be loaded, and the 0.9.0 folder is
        // expected to be deleted.
        plugin("test.a_0.9.0", "<plugin id='test.a' version='0.9.0'/>");
        plugin("test.a_1.0.0", "<plugin id='test.a' version='1.0.0'>"
            + "<classpath><pathelement value='a.jar'/></classpath>"
            + "<extension point='platform.runners' runClass='" + Runner.class.getName() + "'/>"
            + "<extension point='test.point' name='from a'/>"
            + "<extension point='unknown.point'/></plugin>");
        // The comment is dropped on reading, and the extension without a point attribute is
        // expected at the point named root.
        plugin("test.b_1.0.0", "<plugin id='test.b' version='1.0.0'><dependencies><plugin id='test.a'/></dependencies>"
            + "<extension-point id='test.point'/><!-- comment --><extension name='root one'/></plugin>");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream("plugins/test.a_1.0.0/a.jar")))
        {
            jar.putNextEntry(new ZipEntry("res/data.txt"));
            jar.write("jar data".getBytes("UTF-8"));
        }

        Trizia.main(new String[] { "pluginurl", "/trizia-test/config/plugin.xml" });

        // Waits up to 10 s for the runner. Its recorded thread name must be "Starter " plus the
        // class name.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        assertEquals("Starter " + Runner.class.getName(), threadName);
        assertFalse("older version deleted", new File("plugins/test.a_0.9.0").exists());
        assertEquals("1.0.0", ExtensionManager.getPlugin("test.a").getVersion());
        assertNotNull(ExtensionManager.getPlugin("test.classpath"));

        List<Extension> extensions = ExtensionManager.getExtensionPoint("test.point").getExtensions();
        assertEquals(2, extensions.size());
        for (Extension e : extensions)
        {
            assertEquals(e.getPlugin(), ExtensionManager.getDeclaringPlugin(e.getXml()));
        }
        Extension root = ExtensionManager.getExtensionPoint("root").getExtensions().get(0);
        assertEquals("root one", root.getXml().getAttribute("name"));
        assertEquals(null, root.getXml().getAttribute("point"));

        // resources of a plugin come from its folder and its jars, with or without a leading slash
        Plugin a = ExtensionManager.getPlugin("test.a");
        assertNotNull(a.getResource("plugin.xml"));
        // JarCacheObject drops the leading slash before the jar lookup, so res/data.txt in a.jar
        // is found; a missing entry gives null.
        try (InputStream in = a.getResource("/res/data.txt").openStream())
        {
            assertEquals("jar data", new String(in.readAllBytes(), "UTF-8"));
        }
        assertEquals(null, a.getResource("/res/missing.txt"));
    }

    @Test
    public void twoThreadsAskingForOneClassGetItDefinedOnce() throws Exception
    {
        File dir = new File("once");
        File file = new File(dir, Runner.class.getName().replace('.', '/') + ".class");
        file.getParentFile().mkdirs();
        try (InputStream in = Runner.class.getResourceAsStream("TriziaTest$Runner.class"))
        {
            Files.write(file.toPath(), in.readAllBytes());
        }
        // each thread waits up to a second here for the other
        CountDownLatch both = new CountDownLatch(2);
        // getPackage holds each thread up to one second until the other arrives, so both are
        // inside the load at the same time.
        ExtensionClassLoader loader = new ExtensionClassLoader(getClass().getClassLoader(), new String[] { dir.getPath() })
        {
            protected Package getPackage(String name)
            {
                both.countDown();
                try
                {
                    both.await(1, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                }
                return super.getPackage(name);
            }
        };
        Object[] got = new Object[2];
        Thread[] threads = new Thread[2];
        for (int i = 0; i < 2; i++)
        {
            int n = i;
            threads[i] = new Thread(() ->
            {
                try
                {
                    // Each thread gets a fresh String, so the two calls share no name instance; a
                    // failure is stored in place of the Class.
                    got[n] = loader.loadClassInternal(new String(Runner.class.getName()));
                }
                catch (Throwable e)
                {
                    got[n] = e;
                }
            });
            threads[i].start();
        }
        for (Thread t : threads)
        {
            t.join();
        }
        // Defining one class twice in one loader throws LinkageError, so equal results mean it was
        // defined once, and by this loader.
        assertEquals(got[0], got[1]);
        assertEquals(loader, ((Class<?>) got[0]).getClassLoader());
    }
}
