/*
 * One filter on an attribute reached by a path, compared through an operator to a value.
 * ComplexCondition calls init, which resolves the path element and attribute and then builds the
 * SQL fragment. getSQL returns null before that. The fragment is the aliased column, optionally
 * wrapped by a template and lower(), followed by the operator's SQL. The value is not written into
 * the text.
 */
package de.bramezo.opa;

import java.util.List;

@SuppressWarnings("rawtypes")
public class Condition
{
	private String path;
	private String attributeName;
	private Operator operator;
	private ComplexCondition.PathElement pathElement;
	private Attribute attribute;

	private Object value;
	private boolean ignoreCase;
	private String sql;
	private String sqlTemplate;

	public Condition(String path, String attributeName, Operator op, Object value)
	{
		setPath(path);
		setOperator(op);
		setValue(value);
		setAttributeName(attributeName);
	}
	
	public Condition(String path, String attributeName, Operator op, Object value, String sqlTemplate)
	{
		setPath(path);
		setOperator(op);
		setValue(value);
		setAttributeName(attributeName);
		setSQLTemplate(sqlTemplate);
	}
	
	private void setSQLTemplate(String sqlTemplate) 
	{
		this.sqlTemplate = sqlTemplate;
		
	}

	public String getPath() 
	{
		return path;
	}

	public void setPath(String path) 
	{
		this.path = path;
	}

	public Operator getOperator() 
	{
		return operator;
	}

	public void setOperator(Operator operator) 
	{
		this.operator = operator;
	}

	public Object getValue() 
	{
		return value;
	}

	public void setValue(Object value) 
	{
		this.value = value;
	}
	
	protected void init(ComplexCondition cc) throws ConfigurationException
	{
		// A null path means the return class, registered under its class name. The attribute is
		// looked up in the mapper of that element's type.
		if (path == null)
		{
			path = cc.getReturnClass().getName();
		}
		this.pathElement = cc.getPathElement(path);
		ObjectMapper mapper = cc.getEntityManager().getObjectMapper(pathElement.getAttribute().getType());
		this.attribute = mapper.getAttribute(attributeName);
		createSQL(cc);
	}
	
	public String getSQL()
	{
		return sql;
	}
	
	private void createSQL(ComplexCondition cc) throws ConfigurationException
	{
		String opSQL = getOperator().getSQL();
		// A list value needs one placeholder per element, so the first ? in the operator SQL
		// becomes ?,?,? for three elements. An empty or one-element list keeps a single ?. The
		// pattern escapes ? because it is a regex quantifier.
		if (value instanceof List)
		{
			List<?> list = (List<?>)value;
			String placeholders = "?";
			for (int i = 1; i < list.size(); i++)
			{
				placeholders += ",?";
			}
			opSQL = opSQL.replaceFirst("\\?", placeholders);
		}
		ObjectMapper om = cc.getEntityManager().getObjectMapper(attribute.getFieldType());
		// A field of a mapped entity type is compared through its foreign key column: the
		// attribute name plus the first primary key attribute, for example b.customer_id.
		if (om != null)
		{
			List<Attribute> pkAttributes = om.getPrimaryKeyAttributes();
			sql = pathElement.getTableAlias() + "." + attribute.getName() + "_" + pkAttributes.get(0).getName();
		}
		else
		{
			sql = pathElement.getTableAlias() + "." + attribute.getDatabaseField();
		}
		// The template wraps the column first and ignoreCase wraps the result. For example,
		// template trim(${FIELD}) gives lower(trim(a.NAME)).
		if (sqlTemplate != null)
		{
			sql = sqlTemplate.replace("${FIELD}", sql);
		}
		if (isIgnoreCase())
		{
			sql = "lower(" + sql + ") ";
		}
		sql = sql + " " + opSQL;
	}

	public String getAttributeName() 
	{
		return attributeName;
	}

	public void setAttributeName(String attributeName) 
	{
		this.attributeName = attributeName;
	}

	@Override
	public String toString() 
	{
		return getAttributeName() + " " + getOperator().name() + " " + getValue();
	}

	public void setIgnoreCase(boolean b) 
	{
		ignoreCase = b;
	}

	public boolean isIgnoreCase() 
	{
		return ignoreCase;
	}
}
