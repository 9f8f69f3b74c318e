/*
 * JDBC helpers for four jobs: doubling single quotes in SQL text, listing tables so referenced
 * tables come before the tables that reference them, running a file of SQL commands line by line,
 * and copying rows between tables by matching column names. readFileCommands passes COPYTABLE
 * lines to copyTable and other lines to executeUpdate. copyTable quotes each value through
 * quoteSQLString. The listing methods also print table names to standard output.
 */
package de.bramezo.opa;

import de.bramezo.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class DBUtilities
{
	/**
	 * Doubles every single quote so the text fits inside a SQL string literal, for example O'Brien
	 * becomes O''Brien. Null stays null, and text without quotes is returned as is.
	 */
	public static String quoteSQLString(String sql)
	{
		if (sql == null)
		{
			return null;
		}
		int pos = sql.indexOf("'");
		if (pos < 0)
		{
			return sql;
		}
		StringBuffer buf = new StringBuffer();
		while (pos >= 0)
		{
			buf.append(sql.substring(0, pos));
			buf.append("''");
			sql = sql.substring(pos + 1);
			pos = sql.indexOf("'");
		}
		buf.append(sql);
		return buf.toString();
	}

	public static void dump(Connection con) throws SQLException
	{
		con.createStatement();
    	// Lists and prints every TABLE-type table, with no catalog, schema or name filter.
    	getTables(con, null, null, null, null);
	}
	
	public static List getTables(Connection con, String catalog, String schemaPattern, String tablePattern, String[] types) throws SQLException
	{
		List tables = new ArrayList();
		DatabaseMetaData meta = con.getMetaData();
		// Null types default to plain tables only.
		if (types == null)
		{
			types = new String[]{ "TABLE" };
		}
		String schema = null;
		ResultSet r = meta.getTables(catalog, schemaPattern, tablePattern, types);
		while (r.next())
		{
			String table = r.getString("TABLE_NAME");
			tables.add(table);
			// Only the schema of the last row read is kept, and it is passed to every imported-key
			// lookup below.
			schema = r.getString("TABLE_SCHEM");
		}
		// The first pass collects names, and the second rebuilds the list through addTable in
		// dependency order.
		List tmp = tables;
		tables = new ArrayList();
		Iterator iter = tmp.iterator();
		while (iter.hasNext())
		{
			String table = (String)iter.next();
			addTable(con, catalog, schema, table, tables);
		}
		Iterator iter1 = tables.iterator();
		while (iter1.hasNext())
		{
			String table = (String)iter1.next();
			System.out.println(table);
		}
		return tables;
	}
	
	/**
	 * Depth-first: referenced tables are added before the table itself, and each name is added
	 * once. While its references are added the table stands in the list as a mark, so a table
	 * referencing itself or a cycle of references ends there.
	 */
	private static void addTable(Connection con, String catalog, String schema, String table, List tables) throws SQLException
	{
		List l = getImportedKeyTables(con, catalog, schema, table);
		int mark = tables.size();
		tables.add(table);
		for (int i = 0; i < l.size(); i++)
		{
			String t = (String)l.get(i);
			if (!tables.contains(t))
			{
				addTable(con, catalog, schema, t, tables);
			}
		}
		// remove(int) drops the mark by index; recursive calls leave it in place because they only
		// append and remove their own marks. For example, with A referencing B the list goes [A],
		// then [A,B], then [A], then [A,B] with B appended, then [B], then [B,A].
		tables.remove(mark);
		if (!tables.contains(table))
		{
			System.out.println(table);
			tables.add(table);
		}
	}

	
	
	/**
	 * Returns the referenced table of each imported key column, so a composite key repeats its
	 * table. addTable skips names already in the list.
	 */
	private static List getImportedKeyTables(Connection db, String catalog, String schema, String table) throws SQLException
	{
		List keyTables = new ArrayList();
		DatabaseMetaData meta = db.getMetaData();
		ResultSet res = meta.getImportedKeys(catalog, schema, table);
		while (res.next()) 
		{
			keyTables.add(res.getString("PKTABLE_NAME"));
		}
		return keyTables;
	}
	
	public static void readFileCommands(Connection con, File file) throws IOException, SQLException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		// The first line may name a charset. If it is supported, the file is reopened in that
		// charset and the line skipped. Otherwise that line runs as the first command, read in the
		// default charset.
		String charsetName = reader.readLine();
		boolean charsetSupported = false;
		try
		{
			// isSupported throws for a null or malformed name, which counts as unsupported. An
			// empty file therefore runs nothing.
			charsetSupported = Charset.isSupported(charsetName);
		}
		catch (Exception e) 
		{
			//Nothing to do as charsetSupported is already false
		}
		String command;
		if (charsetSupported)
		{
			reader.close();
			Log.getRootLogger().debug("Using Character Set: " + charsetName);
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charsetName));
			reader.readLine();
			command = reader.readLine();
		}
		else
		{
			command = charsetName;
		}
		while (command != null)
		{
			// A trailing backslash joins the next line with no separator added, so any needed
			// space must sit on one of the lines.
			while (command.endsWith("\\"))
			{
				command = command.substring(0, command.length() - 1);
				command += reader.readLine();
			}
			Log.getRootLogger().info("SQL Command: '" + command + "'");
			// Syntax is COPYTABLE source dest flag, with the keyword in any case. Only a last
			// token of true, in any case, turns init on.
			if (command.toUpperCase().startsWith("COPYTABLE"))
			{
				StringTokenizer st = new StringTokenizer(command);
				st.nextToken();
				copyTable(con, st.nextToken(), st.nextToken(), st.nextToken().equalsIgnoreCase("true"));
				Log.getRootLogger().info(" successfully executed!");
			}
			else
			{
				Statement sqlStatement = con.createStatement();
				try
				{
					sqlStatement.executeUpdate(command);
					Log.getRootLogger().info(" successfully executed!");
				}
				catch (Exception ex)
				{
					// A failed statement is logged and the next line still runs.
					Log.getRootLogger().error("sql command failed!", ex);
				}
				finally
				{
					sqlStatement.close();
				}
			}
			command = reader.readLine();
		}
		reader.close();
	}

	/**
	 * Copies rows from source into dest for columns whose names match, inserting every value as a
	 * quoted string or NULL. With init, dest-only columns get '' when the type contains CHAR and 0
	 * otherwise. An SQLException stops the copy and is logged; rows already inserted stay.
	 */
	public static void copyTable(Connection con, String source, String dest, boolean init)
	{
		try
		{
			Statement statement = con.createStatement();
			Statement sqlStatement = con.createStatement();
			String sql = "SELECT * FROM " + source;
			ResultSet result = sqlStatement.executeQuery(sql);
			sql = "SELECT * FROM " + dest;
			ResultSet res = statement.executeQuery(sql);
			ResultSetMetaData metadata1 = result.getMetaData();
			ResultSetMetaData metadata2 = res.getMetaData();

			Vector matchingColumns = new Vector();
			Vector columnTypeNames = new Vector();
			Vector t1 = new Vector();
			Vector t2 = new Vector();

			for (int i = 1; i <= metadata1.getColumnCount(); i++)
			{
				t1.addElement(metadata1.getColumnName(i));
			}
			for (int i = 1; i <= metadata2.getColumnCount(); i++)
			{
				t2.addElement(metadata2.getColumnName(i));
				columnTypeNames.addElement(metadata2.getColumnTypeName(i));
			}
			// Matching columns keep source order, and values below are appended in that same
			// order, so names and values line up.
			for (int i = 0; i < t1.size(); i++)
			{
				if (t2.contains(t1.elementAt(i)))
				{
					matchingColumns.addElement(t1.elementAt(i));
				}
			}
			String sqlbase = "INSERT INTO " + dest + " (";
			for (int i = 0; i < matchingColumns.size(); i++)
			{
				sqlbase += matchingColumns.elementAt(i) + ",";
			}
			if (init)
			{
				// With init, dest-only columns follow the matching ones, in the same order later
				// used for their default values.
				for (int i = 0; i < t2.size(); i++)
				{
					if (!matchingColumns.contains(t2.elementAt(i)))
					{
						sqlbase += t2.elementAt(i) + ",";
					}
				}
			}
			// Drops the trailing comma left by the loops.
			sqlbase = sqlbase.substring(0, sqlbase.length() - 1);
			sqlbase += ") VALUES (";

			// actual copy operation
			while (result.next())
			{
				sql = sqlbase;
				for (int i = 0; i < matchingColumns.size(); i++)
				{
					// Each value is read as a string and sent as quoted text whatever its column
					// type, for example 42 becomes '42'.
					String value = quoteSQLString(result.getString((String) matchingColumns.elementAt(i)));
					sql += value == null ? "NULL," : "'" + value + "',";
				}
				if (init)
				{
					for (int i = 0; i < t2.size(); i++)
					{
						if (!matchingColumns.contains(t2.elementAt(i)))
						{
							// columnTypeNames shares t2's indexes, so i picks the dest column's
							// type. For example, VARCHAR gets '' and INTEGER gets 0.
							if (((String)columnTypeNames.elementAt(i)).indexOf("CHAR") >= 0)
							{
								sql += "'',";
							}
							else
							{
								sql += "0,";
							}
						}
					}
				}
				sql = sql.substring(0, sql.length() - 1);
				sql += ")";
				System.out.println("SQL:  " + sql);
				statement.executeUpdate(sql);
				System.out.println("entry copied");
			}
		}
		catch (SQLException sex)
		{
			System.out.println(" aborted");
			Log.getRootLogger().error(sex);
		}
	}
}
