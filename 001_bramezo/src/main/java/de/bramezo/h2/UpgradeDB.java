/*
 * Converts an H2 database stored at path from an older file format to the one used by the driver
 * on this classpath, and records the format in h2.version in the same directory. getVersion
 * decides the starting point. upgrade runs the old jar's tools in a separate JVM to dump the
 * database to SQL, deletes the database files, and reloads the dump through the current driver. It
 * then writes the new version.
 */
package de.bramezo.h2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

public class UpgradeDB
{
	private String path;
	private String username;
	private String password;
	private String preUpgradeScript;
	private File dir;
	private File versionFile;
	
	public UpgradeDB(String path, String username, String password, String preUpgradeScript)
	{
		this.path = path;
		this.username = username;
		this.password = password;
		this.preUpgradeScript = preUpgradeScript;
		// The version file sits beside the database files, so a path of data/app gives
		// data/h2.version.
		dir = new File(path).getParentFile();
		versionFile = new File(dir, "h2.version");
	}
	
	public void upgrade() throws Exception
	{
		String version  = getVersion();
		// Null means neither a version file nor a database file exists, so nothing is converted.
		if(version != null)
		{
			boolean needUpdate = false;
			String oldJar = null;
			
			String javaCommand = "java";
			String osname = System.getProperty("os.name").toLowerCase();
			// On Windows the child process runs java.exe.
			if(osname.contains("win"))
			{
				javaCommand = javaCommand + ".exe";
			}

			
			//UPGRADENOTE: Add check for upgrading here
			if(version.equals("1.4.191.1"))
			{
				// The old H2 jar is located as a classpath resource and passed to the child JVM
				// with -cp.
				oldJar =  new File(this.getClass().getResource("/h2-1.4.191.1.jar").toURI()).getPath();
				needUpdate = true;
			}
			if(needUpdate)
			{
				String url = "jdbc:h2:" + path;
				if(preUpgradeScript != null)
				{
					// The optional script is written to a temporary file in the working directory,
					// run against the old database with the old jar's RunScript, and then deleted.
					File pre = new File("perUpgrade.sql");
					OutputStream out = new FileOutputStream(pre);
					out.write(preUpgradeScript.getBytes("UTF-8"));
					out.close();
					ProcessBuilder pb = new ProcessBuilder(javaCommand, "-cp", oldJar, "org.h2.tools.RunScript", "-url", "jdbc:h2:" + path, "-user", username, "-password", password, "-script", pre.getName());
					Process p = pb.start();
					p.waitFor();
					pre.delete();
				}
				// Runs the old jar's Script tool in its own JVM; only exit code 0 leads to the
				// delete and reload, any other ends the upgrade with an exception.
				ProcessBuilder pb = new ProcessBuilder(javaCommand, "-cp", oldJar, "org.h2.tools.Script", "-url", "jdbc:h2:" + path, "-user", username, "-password", password, "-script", "backupupgrade.sql");
				Process p = pb.start();
				int ret = p.waitFor();
				if(ret == 0)
				{
					File[] files = dir.listFiles();
					for(int i = 0; i < files.length; i++)
					{
						File f = files[i];
						// Removes the files of this database (<name>.mv.db, <name>.trace.db, ...);
						// h2.version is written again below.
						if(f.getName().startsWith(new File(path).getName() + "."))
						{
							f.delete();
						}
					}
					// The reload uses the driver on this class's own classpath, which creates
					// fresh database files at the same url.
					Class.forName("org.h2.Driver");
					Connection con = DriverManager.getConnection(url, username, password);
					Statement stm = con.createStatement();
					stm.execute("RUNSCRIPT FROM 'backupupgrade.sql'");
					stm.close();
					con.close();
					// The dump file is kept until the JVM exits.
					new File("backupupgrade.sql").deleteOnExit();
				}
				else
				{
					throw new IOException("Dump of the old database failed, exit code " + ret);
				}
			}
		}
		
		String currentVersion = "2.0.206";
		if(!currentVersion.equals(version))
		{
			// mkdir creates only the last directory level.
			versionFile.getParentFile().mkdir();
			OutputStream out = new FileOutputStream(versionFile);
			out.write(currentVersion.getBytes("UTF-8"));
			out.close();
		}
	}
	private String getVersion() throws IOException
	{
		String version = null;
		if(versionFile.exists())
		{
			byte[] buf = Files.readAllBytes(versionFile.toPath());
			version = new String(buf, "UTF-8");
		}
		else if(new File(path + ".mv.db").exists())
		{
			version = "1.4.191.1";
		}
		return version;
	}

}
