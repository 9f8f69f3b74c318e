/*
 * Adds a Subversion release step to a Java build. makeVersion first checks whether a branch for
 * the current version already exists and, if so, asks once for a new number. It then checks tools,
 * cleans, writes the version, commits the working copy with a required message, copies trunk to a
 * version branch and updates. Every repository path is built from the repository root and the
 * project name.
 */
import de.bramezo.nobuto.java.JavaBuilder;
import de.bramezo.nobuto.subversion.SubVersion;
import de.bramezo.nobuto.utils.Utilities;

import java.io.IOException;

public class AbstractBramezoGwtBuilder extends JavaBuilder
{
	/**
	 * Root that all trunk and branch URLs are built on, as root/project/trunk or
	 * root/project/branches/V<version>.
	 */
	protected final String SUBVERSION_REPOSITORY = "file:///daten/technik/svn/java";
	protected final String PROJECT_NAME;
	
	public AbstractBramezoGwtBuilder(String projectName)
	{
		PROJECT_NAME = projectName;
	}

	@Override
	protected void checkTools() throws IOException, InterruptedException
	{
		super.checkTools();
		SubVersion.checkTools();
	}

	public void clean() throws IOException
	{
		Utilities.verbosePrint(1, "Cleaning up");
	}
	
	
	public void makeVersion() throws Exception
	{
		// Runs before writeVersion and branch, so a number entered here is the one written and
		// branched.
		checkVersion();
		Utilities.verbosePrint(1, "Make Version");
		checkTools();
		clean();
		writeVersion();
		SubVersion svn = SubVersion.getDefaultinstance();
		String message = readInput("Commit Message for local changes.");
		// A missing or empty message stops the release before anything is committed or branched.
		if(message == null || message.length() == 0)
		{
			throw new IOException("No Message");
		}
		svn.commit(".", message);
		// Version 1.2 gives the branch path root/PROJECT_NAME/branches/V1.2.
		svn.branch(SUBVERSION_REPOSITORY + "/" + PROJECT_NAME + "/trunk", SUBVERSION_REPOSITORY + "/" + PROJECT_NAME + "/branches/V" + getVersion(), message);
		svn.update(".");
		
	}
	
	protected void checkVersion() throws IOException, InterruptedException
	{
		SubVersion svn = SubVersion.getDefaultinstance();
		boolean exists = svn.checkPathExists(SUBVERSION_REPOSITORY + "/" + PROJECT_NAME + "/branches/V" + getVersion());
		if(exists)
		{
			System.out.println("Version exists: " + SUBVERSION_REPOSITORY + "/" + PROJECT_NAME + "/branches/V" + getVersion());
			String version = null;
			String message = "Please enter the Version number for this build of " + PROJECT_NAME + " (Last Version was: "
					+ getVersion() + "). \r\n"
					+ "The version number should be changed on any build, that you will distribute to the remote repository:";
			// The answer replaces the version as entered.
			version = readInput(message);
			setVersion(version);
		}
	}
}
