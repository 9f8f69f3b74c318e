/*
 * Appends " without oids" to any statement beginning with "create table", matched
 * case-insensitively. All other SQL passes through unchanged.
 */
package de.bramezo.opa.adapters;

import de.bramezo.opa.DefaultDatabaseAdapter;

public class PostgreSqlDBAdapter extends DefaultDatabaseAdapter
{

	@Override
	public String adjustSQL(String sql)
	{
		if(sql.toLowerCase().startsWith("create table"))
		{
			sql = sql + " without oids";
		}
		return sql;
	}
	
}
