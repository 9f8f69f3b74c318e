/*
 * Builds a temporary installation with two plugins and a temporary update site offering three
 * versions and one archive. It checks that `checkForUpdate` gives null without `update.settings`
 * and the site URL with it. It then runs `SoftwareUpdateRunner` in a child JVM and checks the
 * unpacked plugin.
 */
package de.bramezo.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Test;

public class SoftwareUpdateTest
{
    /**
     * Creates the parent folders first, since the plugin and settings paths do not exist yet in a
     * fresh temporary folder.
     */
    private static void write(File file, String text) throws Exception
    {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void newerPluginIsFoundAndInstalled() throws Exception
    {
        File install = Files.createTempDirectory("install").toFile();
        File site = Files.createTempDirectory("site").toFile();
        write(new File(install, "plugins/demo_1.0.0/plugin.xml"), "<plugin id='demo' version='1.0.0'/>");
        write(new File(install, "plugins/same_2.0.0/plugin.xml"), "<plugin id='same' version='2.0.0'/>");
        // Only `demo` is newer. `same` offers the installed version and `notinstalled` has no
        // plugin folder, so neither counts.
        write(new File(site, "update.properties"), "demo=1.0.1\nsame=2.0.0\nnotinstalled=9.0\n");
        byte[] xml = "<plugin id='demo' version='1.0.1'/>".getBytes("UTF-8");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(new File(site, "demo_1.0.1.tar.gz")))))
        {
            TarArchiveEntry entry = new TarArchiveEntry("plugin.xml");
            entry.setSize(xml.length);
            tar.putArchiveEntry(entry);
            tar.write(xml);
            tar.closeArchiveEntry();
        }

        // without a site there is no update
        assertNull(new SoftwareUpdate(install).checkForUpdate());
        write(new File(install, "update/update.settings"), "autoupdate=true\nupdateURL=" + site.toURI());
        URL found = new SoftwareUpdate(install).checkForUpdate();
        // `site.toURI()` of an existing folder already ends in `/`, so it equals the URL
        // `getSiteURL` builds.
        assertEquals(site.toURI().toURL(), found);

        // A separate JVM whose working folder is the installation, because the runner resolves
        // everything against `"."`. No `restartCommand` property is passed, so nothing is started
        // afterwards.
        Process runner = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), SoftwareUpdateRunner.class.getName())
            .directory(install).inheritIO().start();
        assertEquals(0, runner.waitFor());
        assertTrue(new File(install, "plugins/demo_1.0.1/plugin.xml").exists());
        // Both `demo_1.0.0` and `demo_1.0.1` now exist. The installed-version scan keeps the later
        // one, so nothing is newer.
        assertNull("nothing newer left", new SoftwareUpdate(install).checkForUpdate());
    }
}
