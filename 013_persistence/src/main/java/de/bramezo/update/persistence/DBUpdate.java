/*
 * Applies a database update as one transaction on a named entity manager's connection. It runs the
 * base update logic and then, if a check query is configured, runs the update only when that query
 * fails (or, optionally, returns no rows). The update runs every script listed in the "filenames"
 * parameter, loaded from the plugin's resources, through readFileCommands, which splits each
 * script into ';'-terminated statements. The transaction is closed only after all scripts succeed.
 * Any exception rolls it back and is rethrown wrapped.
 */
package de.bramezo.update.persistence;

import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.update.RuntimeUpdate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

public class DBUpdate extends RuntimeUpdate
{
	private static final Log LOG = Log.getLogger(DBUpdate.class.getName());

	@Override
	public String toString()
	{
		return DBUpdate.class.getSimpleName() + ": " + getName() + "; " + getVersion(); 
	}
	
	@Override
	public void execute() throws Exception
	{
		// The base logic runs before any database work, so a failure there leaves the connection
		// untouched.
		super.execute();
		String name = getParameter("entitymanager");
		EntityManager em = EntityManager.getInstance(name);
		if (em == null)
		{
			throw new RuntimeException("EntityManager has not been found: " + name);
		}
		
		try
		{
		    em.startTransaction();
		    boolean doUpdate = true;
			String updateOnErrorSQL = getParameter("updateOnErrorSQL");
			if (updateOnErrorSQL != null)
			{
				// The update only runs if the check query fails (or, optionally, returns no rows)
				doUpdate = false;
				// The savepoint lets a failed check query be undone on its own while the enclosing
				// transaction stays usable for the scripts.
				Savepoint savepoint = em.getConnection().setSavepoint("Update");
				Connection con = em.getConnection();
				try
				{
			        Statement sqlStatement = con.createStatement();
			        ResultSet result = sqlStatement.executeQuery(updateOnErrorSQL);
                    String updateOnErrorSQLEmptyIsError = getParameter("updateOnErrorSQLEmptyIsError");
			        // parseBoolean gives false for null or any text other than "true", so by
			        // default a check query that runs skips the update even if it returns no rows.
			        boolean emptyIsError = Boolean.parseBoolean(updateOnErrorSQLEmptyIsError);
			        if (emptyIsError)
			        {
			        	if (!result.next())
			        	{
			        		doUpdate = true;
			        	}
			        }
				}
				catch(Exception ex)
				{
					em.getConnection().rollback(savepoint);
					doUpdate = true;
				}
			}
			if (doUpdate)
			{
				// Entries are used exactly as written, without trimming. A missing parameter fails
				// inside the try and triggers the rollback.
				String[] filenames = getParameter("filenames").split(",");
				for(String file : filenames)
				{
					URL url = getPlugin().getResource(file);
					LOG.debug("DBUpdate: " + url);
					Connection con = em.getConnection();
		            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
		            try
		            {
		                readFileCommands(con, in);
		            }
		            finally
		            {
		                in.close();
		            }
				}
			}
            // This is reached only after every file has run without error.
            em.closeTransaction();
		}
		catch(Exception pex)
		{
		    try 
		    {
		        em.rollbackTransaction();
		    } 
		    catch (PersistenceException e) 
		    {
	            LOG.error("Unable to rollback after error", e);
		    }
			throw new RuntimeException("Unable to execute Update", pex);
		}
	}
	
    /**
     * Executes each statement from the reader in file order. It rethrows the first SQL failure and
     * stops there, leaving the rollback to the caller.
     */
    public static void readFileCommands(Connection con, BufferedReader reader) throws IOException, SQLException
    {
        String command = reader.readLine();
        while (command != null)
        {
        	// Join lines until a command ends with ';'; a trailing '\' forces continuation
        	while (command.endsWith("\\") || !command.endsWith(";"))
        	{
        		if (command.endsWith("\\"))
        		{
        			command = command.substring(0, command.length() - 1);
        		}
        		String read = reader.readLine();
        		if (read == null)
        		{
        			// At end of input, an unterminated final command is still executed.
        			break;
        		}
        		command = command + " " + read;
        	}
        	command = command.trim();
        	if (command.length() > 0)
        	{
	            Statement sqlStatement = con.createStatement();
	            try
	            {
	                sqlStatement.executeUpdate(command);
	                LOG.info(command + " successfully executed!");
	            }
	            catch (SQLException ex)
	            {
	                LOG.error("sql command failed!", ex);
	                throw ex;
	            }
	            finally
	            {
	                sqlStatement.close();
	            }
        	}
            command = reader.readLine();
        }
    }
}
