/*
 * Runs a script file through DBUtilities on in-memory H2 databases. It checks that getTables lists
 * tables in foreign key dependency order, including self references and cycles, and that a
 * COPYTABLE line copies rows into a wider table.
 */
package de.bramezo.opa;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBUtilitiesTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void runsScriptListsTablesInDependencyOrderAndCopies() throws Exception
    {
        File script = folder.newFile("script.sql");
        // Besides SQL, the script holds a first line reading UTF-8, a trailing backslash that
        // carries A_CHILD's definition onto the next line, a line that is not SQL, and a COPYTABLE
        // command; the test expects readFileCommands to get through all of them.
        Files.write(script.toPath(), Arrays.asList("UTF-8",
                "CREATE TABLE B_PARENT (id INT PRIMARY KEY, n VARCHAR(10))",
                "CREATE TABLE A_CHILD (id INT PRIMARY KEY, \\",
                "parent INT REFERENCES B_PARENT(id))",
                "INSERT INTO B_PARENT VALUES (1, 'Grüße'), (2, NULL)",
                "NO SQL AT ALL",
                "CREATE TABLE C_COPY (id INT, n VARCHAR(10), extra VARCHAR(5), amount INT)",
                "COPYTABLE B_PARENT C_COPY true"));
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:dbutilities"))
        {
            DBUtilities.readFileCommands(con, script);
            // A_CHILD refers to B_PARENT, so it is listed after it, although A_CHILD sorts first
            // by name.
            assertEquals(Arrays.asList("B_PARENT", "A_CHILD", "C_COPY"), DBUtilities.getTables(con, null, "PUBLIC", null, null));
            ResultSet res = con.createStatement().executeQuery("SELECT id, n, extra, amount FROM C_COPY ORDER BY id");
            res.next();
            // Row 1 keeps its non-ASCII text, and the C_COPY columns that B_PARENT lacks are
            // expected to hold an empty string and 0 rather than NULL.
            assertEquals(Arrays.asList(1, "Grüße", "", 0), Arrays.asList(res.getObject(1), res.getObject(2), res.getObject(3), res.getObject(4)));
            res.next();
            // A NULL in the source row stays NULL in the copy.
            assertEquals(Arrays.asList(2, null), Arrays.asList(res.getObject(1), res.getObject(2)));
        }
    }

    @Test
    public void listsTablesThatReferToThemselvesOrToEachOther() throws Exception
    {
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:cycles"))
        {
            Statement stm = con.createStatement();
            stm.execute("CREATE TABLE NODE (id INT PRIMARY KEY, parent INT REFERENCES NODE(id))");
            stm.execute("CREATE TABLE X_A (id INT PRIMARY KEY, b INT)");
            stm.execute("CREATE TABLE Y_B (id INT PRIMARY KEY, a INT REFERENCES X_A(id))");
            stm.execute("ALTER TABLE X_A ADD FOREIGN KEY (b) REFERENCES Y_B(id)");
            // A self reference does not hold NODE back, and in the X_A and Y_B cycle the expected
            // order puts Y_B first.
            assertEquals(Arrays.asList("NODE", "Y_B", "X_A"), DBUtilities.getTables(con, null, "PUBLIC", null, null));
        }
    }
}
