package de.bramezo.h2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpgradeDBTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A database written by H2 1.4.191 (loaded from /h2-1.4.191.1.jar) is dumped, deleted and
	 * loaded again with the project's H2; h2.version records it, and a second run leaves it alone.
	 */
	@Test
	public void oldDatabaseIsUpgradedOnce() throws Exception
	{
		String path = new File(tmp.newFolder("database"), "club").getAbsolutePath();
		File oldJar = new File(getClass().getResource("/h2-1.4.191.1.jar").toURI());
		Driver old = (Driver) new JarClassLoader(oldJar).loadClass("org.h2.Driver").getDeclaredConstructor().newInstance();
		Properties user = new Properties();
		user.setProperty("user", "sa");
		user.setProperty("password", "pw");
		try (Connection con = old.connect("jdbc:h2:" + path, user); Statement stm = con.createStatement())
		{
			stm.execute("CREATE TABLE MEMBER(ID INT PRIMARY KEY, NAME VARCHAR(50))");
			stm.execute("INSERT INTO MEMBER VALUES(1, 'Anna'), (2, 'Bernd')");
			try (ResultSet rs = stm.executeQuery("SELECT H2VERSION()"))
			{
				rs.next();
				assertEquals("1.4.191", rs.getString(1));
			}
		}
		// a failed dump (a wrong password) leaves the database old, for a later upgrade
		File dir = new File(path).getParentFile();
		try
		{
			new UpgradeDB(path, "sa", "wrong", null).upgrade();
			fail();
		}
		catch (IOException e)
		{
		}
		assertFalse(new File(dir, "h2.version").exists());
		// other files of the folder stay
		Files.writeString(dir.toPath().resolve("notes.txt"), "keep");
		for (int run = 0; run < 2; run++)
		{
			new UpgradeDB(path, "sa", "pw", null).upgrade();
			assertEquals("2.0.206", Files.readString(new File(path).getParentFile().toPath().resolve("h2.version")));
			try (Connection con = DriverManager.getConnection("jdbc:h2:" + path, "sa", "pw"); Statement stm = con.createStatement();
				 ResultSet rs = stm.executeQuery("SELECT H2VERSION(), GROUP_CONCAT(NAME ORDER BY ID) FROM MEMBER"))
			{
				rs.next();
				assertEquals("2.0.206 Anna,Bernd", rs.getString(1) + " " + rs.getString(2));
			}
		}
		assertTrue(new File(dir, "notes.txt").exists());
		// the loader gives a class of the jar again when asked twice
		JarClassLoader loader = new JarClassLoader(oldJar);
		assertSame(loader.loadClass("org.h2.Driver"), loader.loadClass("org.h2.Driver"));
	}
}
