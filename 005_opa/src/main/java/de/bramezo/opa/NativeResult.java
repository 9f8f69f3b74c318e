/*
 * Holds one row of a native query as a list of fields, each made of a table name, a column name
 * and a value kept at the same index in three parallel lists. Values are read by position, or by
 * entity class and attribute name. In the second case the class's mapper turns the attribute into
 * its database column and gives its table, and the first field that matches both, ignoring case,
 * is returned.
 */
package de.bramezo.opa;

import java.util.ArrayList;
import java.util.List;

public class NativeResult
{
    /**
     * Parallel lists: addField appends to all three, so index i refers to the same field in each.
     */
    private List<String> columnTables = new ArrayList();
    private List<String> columnNames = new ArrayList();
    private List<Object> objects = new ArrayList();
    private EntityManager entityManager;

    public NativeResult(EntityManager entityManager)
    {
        this.entityManager = entityManager;
    }

    protected void addField(String table, String column, Object value)
    {
        columnTables.add(table);
        columnNames.add(column);
        objects.add(value);
    }

    public Object getObject(Class<?> type, String attributeName) throws PersistenceException
    {
        ObjectMapper mapper = entityManager.getObjectMapper(type);

        Attribute attr = mapper.getAttribute(attributeName);
        // When the class has no attribute of that name, the name itself is used as the column, so
        // unmapped column names can be looked up too.
        String columnname = attributeName;
        if (attr != null)
        {
            columnname = attr.getDatabaseField();
        }
        for (int i = 0; i < columnNames.size(); i++)
        {
            if (columnNames.get(i).equalsIgnoreCase(columnname) && columnTables.get(i).equalsIgnoreCase(mapper.getTable()))
            {
                return objects.get(i);
            }
        }
        // Reached only when no field matches both the table and the column.
        throw new PersistenceException("No such field found: " + type + "; " + attributeName);
    }

    public boolean hasField(Class<?> type, String attributeName) throws ConfigurationException
    {
        ObjectMapper mapper = entityManager.getObjectMapper(type);
        // A class without a mapper has no fields here.
        if(mapper == null)
        {
            return false;
        }
        Attribute attr = mapper.getAttribute(attributeName);
        String columnname = attributeName;
        if (attr != null)
        {
            columnname = attr.getDatabaseField();
        }
        for (int i = 0; i < columnNames.size(); i++)
        {
            if (columnNames.get(i).equalsIgnoreCase(columnname) && columnTables.get(i).equalsIgnoreCase(mapper.getTable()))
            {
                return true;
            }
        }
        return false;

    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columnTables.size(); i++)
        {
            sb.append(columnTables.get(i));
            sb.append(".");
            sb.append(columnNames.get(i));
            sb.append("=");
            sb.append(objects.get(i));
            // Each field is written as table.column=value on its own CRLF-terminated line.
            sb.append("\r\n");
        }
        return sb.toString();
    }

    public int size()
    {
        return objects.size();
    }

    public Object getObject(int i)
    {
        return objects.get(i);
    }

    public String getColumn(int i)
    {
        return columnNames.get(i);
    }

}
