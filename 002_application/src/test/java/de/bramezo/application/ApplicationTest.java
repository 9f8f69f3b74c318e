/*
 * Drives full start-ups of the platform in child JVMs working in target/app-run. It checks their
 * effects through the printed output, config/db.properties, the backup folder and the H2 database.
 * start launches the platform's main class with the test plugin configuration and fails unless the
 * JVM exits with 0. dbProperties and writeDbProperties read and rewrite the database settings
 * between starts. The single test is order-dependent: the first start creates the database and
 * identifier, and each later start relies on what the previous one left behind.
 */
package de.bramezo.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import de.bramezo.util.rcp.RCPUtilities;

/**
 * Starts the platform with TestApplication as its runner in target/app-run, as a user starts the
 * program, three times.
 */
public class ApplicationTest
{
    /**
     * Relative to the test's working directory; every child JVM uses it as its own working
     * directory, so config, update, backup and database resolve here.
     */
    private static final File DIR = new File("target/app-run");

    private static String start() throws Exception
    {
        // The child gets the test's own class path, so it sees the test classes, including the
        // runner and plugin configuration.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "de.bramezo.trizia.Trizia",
            "pluginurl", "/apptest/config/plugin.xml").directory(DIR).redirectErrorStream(true).start();
        // All output is read before waitFor so the child cannot block on a full pipe; the text
        // also serves as the failure message on a nonzero exit.
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    private static Properties dbProperties() throws Exception
    {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(new File(DIR, "config/db.properties")))
        {
            props.load(in);
        }
        return props;
    }

    private static void writeDbProperties(Properties props) throws Exception
    {
        try (FileOutputStream out = new FileOutputStream(new File(DIR, "config/db.properties")))
        {
            props.store(out, null);
        }
    }

    @Test
    public void startsCreatesBacksUpAndChangesThePassword() throws Exception
    {
        // Cleared first so no database, backup or identifier from an earlier run changes what the
        // first start does.
        RCPUtilities.delete(DIR, true);
        new File(DIR, "update").mkdirs();
        new File(DIR, "config").mkdirs();
        Properties db = new Properties();
        db.setProperty("databaseURL", "jdbc:h2:./database/app");
        db.setProperty("databaseUsername", "sa");
        db.setProperty("databasePassword", "secret");
        db.setProperty("databaseAdapter", "de.bramezo.opa.adapters.H2DBAdapter");
        writeDbProperties(db);
        // The gzip stream is preceded by a 36-byte header; the later 10-byte file is shorter than
        // this header.
        try (FileOutputStream out = new FileOutputStream(new File(DIR, "config/over.gql")))
        {
            out.write(new byte[36]);
            GZIPOutputStream gz = new GZIPOutputStream(out);
            gz.write("over.key=from over\n".getBytes("UTF-8"));
            // finish writes the gzip trailer without closing the file stream, which the try block
            // closes afterwards.
            gz.finish();
        }

        String first = start();
        assertTrue(first, first.contains("Running the runtime updates"));
        assertTrue(first.contains("updates done: true"));
        assertTrue(first.contains("over.key: from over"));
        assertTrue(first.contains("from.base: base value"));
        // The identifier is taken as the 36 non-blank characters after its label and is compared
        // later with the database row and the second start's output.
        Matcher id = Pattern.compile("system.identifier: (\\S{36})").matcher(first);
        assertTrue(first, id.find());
        assertTrue(new File(DIR, "update/update.settings").exists());
        String stored = dbProperties().getProperty("databasePassword");
        // Only checks that the plain value was replaced; the stored form is compared again after
        // the password change.
        assertFalse("password written back in its stored form", "secret".equals(stored));
        // The connection uses the plain password although the file now holds another form, so the
        // stored form is not what the database itself checks.
        try (Connection con = DriverManager.getConnection("jdbc:h2:" + DIR.getAbsolutePath() + "/database/app", "sa", "secret"))
        {
            ResultSet rs = con.createStatement().executeQuery("SELECT pvalue FROM PROPERTY WHERE pkey='system.identifier'");
            assertTrue(rs.next());
            assertEquals(id.group(1), rs.getString(1));
            // Only has to run without an exception, which shows the SAMPLE table was created.
            con.createStatement().executeQuery("SELECT * FROM SAMPLE");
        }

        // a later start backs the database up, keeps the identifier, runs no update twice and
        // changes the password
        db = dbProperties();
        // newPassword acts as a request: after the next start the key must be gone and the stored
        // password must differ.
        db.setProperty("newPassword", "changed");
        writeDbProperties(db);
        String second = start();
        assertTrue(second, second.contains("system.identifier: " + id.group(1)));
        String[] backups = new File(DIR, "backup").list();
        // Sorted by string order so the numbered backup comes first and the dated one second.
        java.util.Arrays.sort(backups);
        assertEquals(2, backups.length);
        assertEquals("database.1", backups[0]);
        assertTrue(backups[1].matches("database\\.\\d{4}-\\d\\d-\\d\\d"));
        db = dbProperties();
        assertFalse(db.containsKey("newPassword"));
        assertFalse(stored.equals(db.getProperty("databasePassword")));
        // A third start with nothing changed must still report the updates as done.
        assertTrue(start().contains("updates done: true"));
        // an over.gql shorter than its header is logged, and the start goes on
        Files.write(new File(DIR, "config/over.gql").toPath(), new byte[10]);
        // The truncated file must not stop the start; the runner still prints its status line.
        assertTrue(start().contains("updates done: true"));
    }
}
