package de.bramezo.opa;

import java.util.HashMap;
import java.util.Map;

/**
 * the Attribute represents a field in an Element.
 * @see Accessor
 */
public class Attribute
{
	private Accessor accessor; //holds the type and implements the accessor mechanism...
	private String databaseField;
	private String name;
	private String mappingTable;
	private Attribute mappedBy;
	private Map<String, String> mappingColumns;
	private Map<String, String> inverseMappingColumns;
	private boolean keepListOrder;
	private boolean referenceOnly;
	private ObjectMapper mapper;

	public Attribute(ObjectMapper mapper)
	{
		this.mapper = mapper;
	}

	public boolean isReferenceOnly() 
	{
		return referenceOnly;
	}

	public void setReferenceOnly(boolean referenceOnly) 
	{
		this.referenceOnly = referenceOnly;
	}

	/**
	 * Default name of the column holding list position; setOrderColumn replaces it.
	 */
	private String orderColumn = "listOrder";
	
	public Accessor getAccessor()
	{
		return accessor;
	}
	
	public void setAccessor(Accessor accessor)
	{
		this.accessor = accessor;
	}
	
	public String getDatabaseField()
	{
		return databaseField;
	}

	public String getName() 
	{
		return name;
	}

	public void setName(String name) 
	{
		this.name = name;
	}

	public void setDatabaseField(String databaseField) 
	{
		this.databaseField = databaseField;
	}
	
	/**
	 * The type is the logical element the Attribute belongs to.
	 * For a generic field (i.e. List<Entity>) this is the generic type,
	 * otherwise the declared field type.
	 */
	public Class getType()
	{
		Class type = getAccessor().getGenericType();
		// A null generic type means the accessor reports no type argument, so the declared type is
		// used.
		if (type == null)
		{
			type = getAccessor().getType();
		}
		return type;
	}
	
	/**
	 * The fieldType is the declared class of the field.
	 * For a collection field (i.e. List<Entity>) this is the collection class.
	 */
	public Class getFieldType()
	{
		return getAccessor().getType();
	}
	
	/**
	 * Two attributes are equal when their names match, whatever their mapper, accessor or column.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean exists = false;
		if (obj instanceof Attribute)
		{
			Attribute attr = (Attribute)obj;
			exists = attr.getName().equals(getName());
		}
		return exists;
	}

	public String getMappingTable() 
	{
		return mappingTable;
	}

	/**
	 * Setting the mapping table also resets both column maps, so call it before addMappingColumn
	 * or addInverseMappingColumn. Those throw NullPointerException until it has been called.
	 */
	public void setMappingTable(String mappingTable) 
	{
		this.mappingTable = mappingTable;
		this.mappingColumns = new HashMap<String, String>();
		this.inverseMappingColumns = new HashMap<String, String>();
	}
	
	public void addMappingColumn(String attrName, String column)
	{
		mappingColumns.put(attrName, column);
	}
	
	public void addInverseMappingColumn(String attrName, String column)
	{
		inverseMappingColumns.put(attrName, column);
	}
	
	/**
	 * Returns null for a name that was never added.
	 */
	public String getMappingColumn(String attrName)
	{
		return mappingColumns.get(attrName);
	}
	
	public String getInverseMappingColumn(String attrName)
	{
		return inverseMappingColumns.get(attrName);
	}

	public Attribute getMappedBy() 
	{
		return mappedBy;
	}

	public void setMappedBy(Attribute mappedBy) 
	{
		this.mappedBy = mappedBy;
	}

	public boolean isKeepListOrder() 
	{
		return keepListOrder;
	}

	public void setKeepListOrder(boolean keepListOrder) 
	{
		this.keepListOrder = keepListOrder;
	}

	public String getOrderColumn() 
	{
		return orderColumn;
	}

	public void setOrderColumn(String orderColumn) 
	{
		this.orderColumn = orderColumn;
	}

	@Override
	public String toString() 
	{
		return getName();
	}

	public ObjectMapper getMapper() 
	{
		return mapper;
	}
}
