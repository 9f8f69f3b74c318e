/*
 * Names one column to select, by a path and an attribute name, and turns it into aliased SQL once
 * ComplexCondition has built its path elements. ComplexCondition.init calls init. Until then
 * getSql returns null.
 */
package de.bramezo.opa;

import java.util.List;

public class AttributeByPath
{

	private String path;
	private String attributeName;
	
	private String sql;
	
	

	public AttributeByPath(String path, String attributeName)
	{
		setPath(path);
		setAttributeName(attributeName);
	}

	public String getPath() 
	{
		return path;
	}

	public void setPath(String path) 
	{
		this.path = path;
	}

	public String getAttributeName() 
	{
		return attributeName;
	}

	public void setAttributeName(String attributeName) 
	{
		this.attributeName = attributeName;
	}
	
	protected void init(ComplexCondition cc) throws ConfigurationException
	{
		// A null path means the return class itself, whose element is stored under its class name.
		if (path == null)
		{
			path = cc.getReturnClass().getName();
		}
		ComplexCondition.PathElement pathElement = cc.getPathElement(path);
		ObjectMapper mapper = cc.getEntityManager().getObjectMapper(pathElement.getAttribute().getType());
		Attribute attribute = mapper.getAttribute(attributeName);
		ObjectMapper om = cc.getEntityManager().getObjectMapper(attribute.getFieldType());
		// A field whose type has a mapper is stored as a foreign key column named from the
		// attribute and the first primary key attribute. For example, alias b, attribute customer
		// and key id give b.customer_id.
		if (om != null)
		{
			List<Attribute> pkAttributes = om.getPrimaryKeyAttributes();
			sql = pathElement.getTableAlias() + "." + attribute.getName() + "_" + pkAttributes.get(0).getName();
		}
		else
		{
			sql = pathElement.getTableAlias() + "." + attribute.getDatabaseField();
		}
	}

	public String getSql() 
	{
		return sql;
	}

}
