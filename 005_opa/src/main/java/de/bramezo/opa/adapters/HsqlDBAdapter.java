/*
 * Runs the default connection setup, then sets the HSQLDB write delay to 100 milliseconds on each
 * new connection and commits. SQL errors are printed, not rethrown.
 */
package de.bramezo.opa.adapters;

import de.bramezo.opa.DefaultDatabaseAdapter;
import de.bramezo.opa.EntityManager;

import java.sql.SQLException;
import java.sql.Statement;

public class HsqlDBAdapter extends DefaultDatabaseAdapter
{

	@Override
	public void connectionCreated(EntityManager.ConnectionWrapper cw)
	{
		super.connectionCreated(cw);
		try
		{
			Statement stm = cw.getConnection().createStatement();
			stm.execute("SET WRITE_DELAY 100 MILLIS");
			cw.getConnection().commit();
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
		}
	}
	
}
