/*
 * After the default connection setup, runs SET WRITE_DELAY 100 on each new H2 connection and
 * commits. An SQLException is printed and not rethrown.
 */
package de.bramezo.opa.adapters;

import de.bramezo.opa.DefaultDatabaseAdapter;
import de.bramezo.opa.EntityManager;

import java.sql.SQLException;
import java.sql.Statement;

public class H2DBAdapter extends DefaultDatabaseAdapter
{

	@Override
	public void connectionCreated(EntityManager.ConnectionWrapper cw)
	{
		super.connectionCreated(cw);
		try
		{
			Statement stm = cw.getConnection().createStatement();
			stm.execute("SET WRITE_DELAY 100");
			cw.getConnection().commit();
			stm.close();
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
		}
	}
	
}
