/*
 * Boots the application in a fixed order from run(): it reads or creates update/update.settings
 * and may hand off to an external updater process, then loads the base configuration, backs up the
 * database directory, builds the shared EntityManager, applies runtime updates and merges
 * overrides from config/over.gql. The constructor publishes the singleton and loads the logging
 * configuration, so it must run before run(). Static fields (entityManager, updateURL, LOG,
 * instance) are shared with the static accessors. LOG is only assigned inside run().
 */
package de.bramezo.application;

import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.log.Log;
import de.bramezo.log.rcp.LogImpl;
import de.bramezo.opa.ConfigurationException;
import de.bramezo.opa.DatabaseAdapter;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.remotecall.DefaultClientHandler;
import de.bramezo.remotecall.RemoteServer;
import de.bramezo.trizia.Element;
import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;
import de.bramezo.trizia.ExtensionPoint;
import de.bramezo.trizia.Plugin;
import de.bramezo.update.SoftwareUpdate;
import de.bramezo.update.UpdateManager;
import de.bramezo.util.GUID;
import de.bramezo.util.Localizer;
import de.bramezo.util.Utilities;
import de.bramezo.util.progress.ConsoleProgress;
import de.bramezo.util.progress.ProgressUtilities;
import de.bramezo.util.rcp.FileBackup;
import de.bramezo.util.rcp.RCPUtilities;

import java.awt.GraphicsEnvironment;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

public class Application implements Runnable
{
	public static final String SYSTEM_IDENTIFIER = "system.identifier";
	public static final String SERVER_SYSTEM_IDENTIFIER = "server.system.identifier";
	/**
	 * Assigned at the start of run() and null before that.
	 */
	private static Log LOG = null;
	private static EntityManager entityManager;
	private String version;
	private static Application instance;
	private boolean runtimeUpdatesDone;
	/**
	 * Set by update() from checkForUpdate(); the background thread started in run() resolves the
	 * system content file against it.
	 */
	private static URL updateURL;
	
	protected Application()
	{
		// Any subclass constructor makes its object the one returned by getInstance().
		instance = this;
		LogImpl.loadConfiguration(getLogConfigURL());
	}

	protected URL getBaseConfigURL()
	{
		// Looking up through the runtime class's loader first lets a subclass supply its own file;
		// the lookup through Application.class is used only when that returns null.
		URL url = getClass().getResource("/config/base.config");
		if(url == null)
		{
			url = Application.class.getResource("/config/base.config");
		}
		return url;
	}

	protected URL getLogConfigURL()
	{
		URL url = getClass().getResource("/config/log.config");
		if(url == null)
		{
			url = Application.class.getResource("/config/log.config");
		}
		return url;
	}
	
	public void run()
	{
		try
		{
			ProgressUtilities.setDefaultListener(new ConsoleProgress());
			String ident = "ident";
			// Progress runs over 5 steps, and the updates at 1 to 4 below mark each startup phase.
			ProgressUtilities.progressStarted(this, ident, 0, 5, Localize.getString("loadConfiguration.text"));
			LOG = Log.getLogger(Application.class.getName());
			File updateProps = new File("update/update.settings");
			Properties props = new Properties();
			try
			{
				// On first start the file is created with autoupdate=true, and props keeps that
				// value, so updating is on by default.
				if(!updateProps.exists())
				{
					props.setProperty("autoupdate", "true");
					props.store(new FileOutputStream(updateProps), null);
				}
				else
				{
					props.load(new FileInputStream(updateProps));
				}
			}
			catch(IOException ex)
			{
				// After an IO failure props stays empty, parseBoolean(null) is false and the
				// update check is skipped.
				LOG.warn("Unable to read or create update.settings", ex);
			}
			if(Boolean.parseBoolean(props.getProperty("autoupdate")))
			{
				// update() may end the JVM here, before any configuration has been loaded.
				update();
			}
			ConfigurationFactory.getInstance().init(
					getClass().getResource("/config/base.config"));
			ConfigurationFactory.getInstance().init(getBaseConfigURL());
			ProgressUtilities.progressUpdate(this, ident, 1, Localize.getString("database.backup.text"));
			// The backup is taken before createEntityManager opens the database.
			backupDB();
			ProgressUtilities.progressUpdate(this, ident, 2, Localize.getString("database.start.text"));
			createEntityManager();
			ProgressUtilities.progressUpdate(this, ident, 3, Localize.getString("runtime.update.text"));
			runtimeUpdate();
			ProgressUtilities.progressUpdate(this, ident, 4, Localize.getString("start.text"));
			init();
			ProgressUtilities.progressFinished(this, ident);
			// Requests the system specific content file from the update location; failures are ignored
			Thread t = new Thread()
			{
				public void run()
				{
					try
					{
						Configuration appConfig = ConfigurationFactory.getInstance().getConfiguration("application");
						String sysid = appConfig.getString(SYSTEM_IDENTIFIER);
						if(sysid != null)
						{
							GUID sysID = GUID.fromString(sysid);
							// For example, content.<guid>.iir relative to updateURL; when update()
							// did not run, updateURL is null, the relative spec cannot resolve,
							// and the Throwable catch swallows it.
							URL sysURL = new URL(updateURL, "content." + sysID + ".iir");
							sysURL.openStream();
						}
					} catch (Throwable e)
					{
					}
				};
			};
			t.start();
		}
		catch(Exception ex)
		{
			// Any exception in the startup sequence ends the process with status -1.
			LOG.fatal("", ex);
			System.exit(-1);
		}
	}
	
	protected void runtimeUpdate()
	{
		UpdateManager updateManager = new UpdateManager();
		try
		{
			updateManager.runtimeUpdate();
			// Reported by isRuntimeUpdatesDone() and set only when runtimeUpdate() returns
			// normally.
			runtimeUpdatesDone = true;
		}
		catch(Exception e)
		{
			LOG.error("Unable to perform runtime update", e);
			System.exit(-1);
		}
	}
	
	@SuppressWarnings("resource")
	public static void update()
	{
		try
		{
			File dir = new File(".");
			SoftwareUpdate softwareUpdate = new SoftwareUpdate(dir);
			String path = dir.getAbsolutePath();
			updateURL = softwareUpdate.checkForUpdate();
			// The updater is launched only when a URL came back and the working directory path
			// neither starts with /tmp/ nor contains "dist".
			if(updateURL != null && !path.startsWith("/tmp/") && !path.contains("dist"))
			{
				// The classpath lists each jar copied under update/libs, joined by the platform
				// path separator, so the updater loads its classes from those copies rather than
				// from plugins.
				StringBuilder command = new StringBuilder("java -cp");
				copy("de.bramezo.util");
				command.append(" update/libs/de.bramezo.util/de.bramezo.util.jar");
				copy("de.bramezo.util.rcp");
				command.append(File.pathSeparatorChar);
				command.append("update/libs/de.bramezo.util.rcp/de.bramezo.util.rcp.jar");
				copy("de.bramezo.update");
				command.append(File.pathSeparatorChar);
				command.append("update/libs/de.bramezo.update/de.bramezo.update.jar");
				copy("commons-compress");
				command.append(File.pathSeparatorChar);
				command.append("update/libs/commons-compress/commons-compress.jar");
				copy("de.bramezo.log");
				command.append(File.pathSeparatorChar);
				command.append("update/libs/de.bramezo.log/de.bramezo.log.jar");
				copy("de.bramezo.log.rcp");
				command.append(File.pathSeparatorChar);
				command.append("update/libs/de.bramezo.log.rcp/de.bramezo.log.rcp.jar");
				if(GraphicsEnvironment.isHeadless())
				{
					command.append(" -Djava.awt.headless=true");
				}
				command.append(" -DrestartCommand=");
				command.append(" de.bramezo.update.SoftwareUpdateRunner");
				// exec splits the string on whitespace, so -DrestartCommand= is passed with an
				// empty value and the runner class follows as its own token.
				Runtime.getRuntime().exec(command.toString());
				LOG.info("Update started");
				// The current process exits right after launching the updater, so nothing after
				// update() in run() executes.
				System.exit(0);
			}
			else
			{
				// With no update to run, copies left under update/libs by an earlier updater
				// launch are deleted.
				File file = new File("update/libs");
				if(file.exists())
				{
					RCPUtilities.delete(file, true);
				}
			}
		}
		catch(Exception ex)
		{
			LOG.error("Error while trying to update.", ex);
		}
	}
	
	private static void copy(String name) throws IOException
	{
		File plugins = new File("plugins");
		File[] dirs = plugins.listFiles();
		File selectedFile = null;
		// Requiring name + "_" keeps "de.bramezo.util" from matching "de.bramezo.util.rcp_..."
		// directories, and likewise for "de.bramezo.log".
		for(File dir : dirs)
		{
			if(dir.getName().startsWith(name + "_"))
			{
				if(selectedFile == null)
				{
					selectedFile = dir;
				}
				else
				{
					String selectedVersion = selectedFile.getName();
					// The version is the text after the last underscore, for example
					// de.bramezo.util_1.2.3 gives 1.2.3.
					selectedVersion = selectedVersion.substring(selectedVersion.lastIndexOf('_') + 1);
					String candidateVersion = dir.getName();
					candidateVersion = candidateVersion.substring(candidateVersion.lastIndexOf('_') + 1);
					// Among several matches, a candidate replaces the current choice when
					// compareVersions(selected, candidate) is positive.
					if(Utilities.compareVersions(selectedVersion, candidateVersion) > 0)
					{
						selectedFile = dir;
					}
				}
			}
		}
		// The command line expects <name>.jar directly inside the copied directory, for example
		// update/libs/de.bramezo.util/de.bramezo.util.jar.
		RCPUtilities.copy(selectedFile, new File("update/libs/" + name), true);
	}

	@SuppressWarnings("resource")
	protected void createEntityManager()
			throws ConfigurationException
	{
		Configuration config = ConfigurationFactory.getInstance().getConfiguration("base");
		// The entity manager name comes from the base key defaultEntityManager, with
		// "entitymanager" as the default.
		entityManager = new EntityManager(config.getString("defaultEntityManager", "entitymanager"));
		ExtensionPoint epoint = ExtensionManager.getExtensionPoint("de.bramezo.application.entitymanager");
		if(epoint != null)
		{
			List<Extension> extensions = epoint.getExtensions();
			for(Extension ext : extensions)
			{
				// Each extension contributes one configuration element whose file attribute is
				// resolved inside its own plugin.
				String filename = ext.getXml().selectSingleElement("configuration").getAttribute("file");
				URL url = ext.getPlugin().getResource(filename);
				entityManager.loadConfiguration(url);
			}
		}
		if(entityManager != null)
		{
			// config/db.properties overrides the loaded settings key by key, and absent keys keep
			// the configured values.
			File dbCustomConfig = new File("config/db.properties");
			if(dbCustomConfig.exists())
			{
				Properties props = new Properties();
				try
				{
					FileInputStream in = new FileInputStream(dbCustomConfig);
					props.load(in);
					in.close();
					String value = props.getProperty("databaseURL");
					if(value != null)
					{
						entityManager.setDbUrl(value);
					}
					String user = props.getProperty("databaseUsername");
					if(user != null)
					{
						entityManager.setDbUsername(user);
					}
					value = props.getProperty("databaseDriver");
					if(value != null)
					{
						entityManager.setDbDriver(value);
					}
					value = props.getProperty("databaseAdapter");
					if(value != null)
					{
						try
						{
							// The adapter class named in the file is built with its no-arg
							// constructor, and any failure is rethrown as ConfigurationException.
							DatabaseAdapter adapter = (DatabaseAdapter)Class.forName(value).newInstance();
							entityManager.setDatabaseAdapter(adapter );
						}
						catch (Exception e)
						{
							throw new ConfigurationException("", e);
						}
					}
					boolean needToSave = false;
					String dbP = props.getProperty("databasePassword");
					if(dbP != null)
					{
						// setDbPassword returns a form of the password; when it differs from the
						// stored text, that form replaces it and the file is marked for saving.
						String dbP2 = entityManager.setDbPassword(dbP);
						if(!dbP.equals(dbP2))
						{
							props.setProperty("databasePassword", dbP2);
							needToSave = true;
						}
					}
					String fileP = props.getProperty("filePassword");
					boolean encrypt = Boolean.parseBoolean(props.getProperty("encrypt"));
					if(encrypt)
					{
						// The encrypt and decrypt flags are removed along with filePassword after
						// handling, but the removal reaches the file only if needToSave is set by
						// another step.
						encryptDB(entityManager, props);
						props.remove("encrypt");
						props.remove("filePassword");
					}
					boolean decrypt = Boolean.parseBoolean(props.getProperty("decrypt"));
					if(decrypt)
					{
						decryptDB(entityManager, props);						
						props.remove("decrypt");
						props.remove("filePassword");
					}
					String cP = props.getProperty("newPassword");
					if(cP != null)
					{
						// The current password is applied again before opening the transaction
						// that runs ALTER USER.
						entityManager.setDbPassword(dbP);
						entityManager.startTransaction();
						Connection con = entityManager.getConnection();
						// single quotes inside the password literal are doubled
						PreparedStatement pstm = con.prepareStatement("ALTER USER " + user + " SET PASSWORD '" + cP.replace("'", "''") + "'");
						pstm.executeUpdate();
						props.remove("newPassword");
						props.remove("filePassword");
						entityManager.closeTransaction();
						String pass = cP;
						if(fileP != null)
						{
							// With a filePassword the stored value is filePassword, a space, then
							// the new password, e.g. "f p" for "f" and "p".
							pass = fileP + " " + cP;
						}
						pass = entityManager.setDbPassword(pass);
						props.setProperty("databasePassword", pass);
						needToSave = true;
					}
					if(needToSave)
					{
						try
						{
							FileOutputStream out = new FileOutputStream(dbCustomConfig);
							props.store(out, null);
							out.close();
						}
						catch(Exception ex)
						{
							// A failed save is only logged at debug level, and startup continues.
							LOG.debug("Unable to save dbsettings. This is not critical.", ex);
						}
					}
				}
				catch (FileNotFoundException e)
				{
					LOG.error("", e);
				}
				catch (IOException e)
				{
					LOG.error("", e);
				}
				catch (ClassNotFoundException e)
				{
					LOG.error("", e);
				}
				catch (SQLException e)
				{
					// SQL or persistence failures roll back the transaction opened for the
					// password change.
					LOG.error("", e);
					try
					{
						entityManager.rollbackTransaction();
					}
					catch (PersistenceException ex1)
					{
						LOG.error("EntityManager not available", ex1);
					}
				}
				catch (PersistenceException e)
				{
					LOG.error("", e);
					try
					{
						entityManager.rollbackTransaction();
					}
					catch (PersistenceException ex1)
					{
						LOG.error("EntityManager not available", ex1);
					}
				}
			}
			// This is a probe query, and any failure is taken to mean the PROPERTY table is
			// missing.
			String sql = "SELECT * FROM PROPERTY WHERE pkey='X';";
			try
			{
				entityManager.startTransaction();
				entityManager.getConnection().createStatement().execute(sql);
				entityManager.closeTransaction();
			}
			catch(Exception ex)
			{
				LOG.info("Property Table does not exist. Will try to create it. This should only happen on first startup", ex);
				try
				{
					entityManager.rollbackTransaction();
					sql = "CREATE TABLE PROPERTY (pkey varchar(200),pvalue varchar(1000));";
					entityManager.startTransaction();
					entityManager.getConnection().createStatement().execute(sql);
					Configuration appConfig = ConfigurationFactory.getInstance().getConfiguration("application");
					GUID guid = new GUID();
					// A new system identifier is generated only on this table-creation path; the
					// background thread in run() reads it.
					appConfig.setString(SYSTEM_IDENTIFIER, guid.toString());
					entityManager.closeTransaction();
				}
				catch(Exception ex1)
				{
					LOG.info("Could not create Property table.", ex1);
				}
			}
		}
	}
	
	protected void encryptDB(EntityManager entityManager, Properties props) throws SQLException
	{
		
	}

	protected void decryptDB(EntityManager entityManager, Properties props) throws SQLException
	{
		
	}

	protected void init()
	{
		// After its header the file holds gzip-compressed properties, each copied into the
		// application configuration and replacing existing values by key.
		File file = new File("./config/over.gql");
		if(file.exists())
		{
			Configuration appConfig = ConfigurationFactory.getApplicationConfiguration();
			try
			{
				FileInputStream in = new FileInputStream(file);
				// skip the 36 byte header in front of the gzipped properties
				byte[] data = new byte[36];
				// read may return fewer bytes than requested, so it loops until all 36 header
				// bytes are consumed; a file that ends before is an IOException.
				for(int offset = 0; offset != 36;)
				{
					int count = in.read(data, offset, 36 - offset);
					if(count == -1)
					{
						throw new EOFException("over.gql ends inside its header");
					}
					offset += count;
				}
				Properties props = new Properties();
				// Decompression starts at byte 36 because the loop above has consumed the header.
				GZIPInputStream gin = new GZIPInputStream(in);
				props.load(gin);
				gin.close();
				Enumeration keys = props.keys();
				while(keys.hasMoreElements())
				{
					String key = (String)keys.nextElement();
					appConfig.setString(key, props.getProperty(key));
				}
			}
			catch (IOException e)
			{
				LOG.error("", e);
			}
		}
	}

	protected void initRemoteServer(RemoteServer server)
	{
		ExtensionPoint epoint = ExtensionManager.getExtensionPoint("de.bramezo.application.remoteserver");
		if(epoint != null)
		{
			List<Extension> extensions = epoint.getExtensions();
			for(Extension ext : extensions)
			{
				// Each clienthandler element registers one handler under its id attribute, built
				// from its class attribute; an IOException aborts with IllegalStateException.
				List<Element> elements = ext.getXml().selectElements("clienthandler");
				for(int x = 0; x < elements.size(); x++)
				{
					Element el = elements.get(x);
					String id = el.getAttribute("id");
					DefaultClientHandler handler;
					try
					{
						ext.getPlugin();
						handler = new DefaultClientHandler(Plugin.createObjectInstance(el, "class"));
					}
					catch (IOException e)
					{
						throw new IllegalStateException("ClientHandler not found: " + el.getAttribute("class"), e);
					}
					server.registerClientHandler(id, handler);
				}
			}
		}
	}
	
	private void backupDB()
	{
		try
		{
			File dbfile = new File("database");
			Configuration appConfig = ConfigurationFactory.getApplicationConfiguration();
			// A backup runs only when "database" exists and h2.autobackup.enabled is not false,
			// its default being true.
			if(dbfile.exists() && appConfig.getBoolean("h2.autobackup.enabled", true))
			{
				// The first pass uses the interval (default 3) and keep count (default 52); a
				// second pass with interval -1 keeps up to versions copies (default 10), and
				// versions <= 0 skips it.
				FileBackup backup = new FileBackup(new File("backup"), appConfig.getInt("h2.autobackup.interval", 3), appConfig.getInt("h2.autobackup.numberToKeep", 52));
				backup.backup(dbfile, false);
				int versions = appConfig.getInt("h2.autobackup.versions", 10);
				if(versions > 0)
				{
					backup = new FileBackup(new File("backup"), -1, versions);
					backup.backup(dbfile, false);
				}
			}
		}
		catch(Exception ex)
		{
			LOG.error("Could not Backup Database", ex);
		}
	}

	public static EntityManager getEntityManager()
	{
		return entityManager;
	}
	
	protected void exit()
	{
		
	}

	
	public String getVersion()
	{
		// The value is cached lazily, but a null result is looked up again on every call.
		if(version == null)
		{
			version = getApplicationVersion();
		}
		return version;
	}

	public static Application getInstance()
	{
		return instance;
	}

	public static String getApplicationTitle()
	{
		String title = null;
		// Each extension marked isMainApplication overwrites title, so the last one iterated wins,
		// and the result is null when none is marked.
		ExtensionPoint point = ExtensionManager.getExtensionPoint("platform.runners");
		Iterator<Extension> iter = point.getExtensions().iterator();
		while(iter.hasNext())
		{
			Extension extension = iter.next();
			Plugin plug = extension.getPlugin();
			if(extension.getXml().hasAttribute("isMainApplication"))
			{
				Localizer loc = Localizer.getInstance("/localization/" + plug.getId());
				title = loc.getString(extension.getXml().getAttribute("namekey"));
			}
		}
		return title;
	}

	public static String getApplicationVersion()
	{
		String version = null;
		ExtensionPoint point = ExtensionManager.getExtensionPoint("platform.runners");
		Iterator<Extension> iter = point.getExtensions().iterator();
		while(iter.hasNext())
		{
			Extension extension = iter.next();
			Plugin plug = extension.getPlugin();
			if(extension.getXml().hasAttribute("isMainApplication"))
			{
				// The same last-match rule as in getApplicationTitle applies here.
				version = plug.getVersion();
			}
		}
		return version;
	}
	
	public boolean isRuntimeUpdatesDone()
	{
		return runtimeUpdatesDone;
	}
}
