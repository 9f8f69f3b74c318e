/*
 * Comparison operators, each with the SQL fragment of a condition that uses ? as the value
 * placeholder; NOT_NULL and IS_NULL take no value.
 */
package de.bramezo.opa;

/**
 * This enumeration represents the different operators the system
 * allows us to use.
 */
public enum Operator
{
    EQUALS("= ?"), NOT_EQUAL("!= ?"), CONTAINS("LIKE ?"), BEGINS_WITH("LIKE ?"), ENDS_WITH("LIKE ?"), GREATER("> ?"), GREATER_EQUAL(">= ?"), IN(
	    "IN (?)"), NOT_IN("NOT IN (?)"), LOWER("< ?"), NOT_NULL("IS NOT NULL", false), IS_NULL("IS NULL", false), LOWER_EQUAL("<= ?");

    private String operator;
    private boolean needsValue = true;

    private Operator(String operator)
    {
	this.operator = operator;
    }

    private Operator(String operator, boolean needsValue)
    {
	this.operator = operator;
	this.needsValue = needsValue;
    }

    public String getSQL()
    {
	return operator;
    }

    public boolean isValueUsed()
    {
	return needsValue;
    }

    /**
     * Wraps the value into a LIKE pattern, e.g. "abc" becomes "%abc%" for CONTAINS, "abc%" for
     * BEGINS_WITH and "%abc" for ENDS_WITH; other operators return it unchanged.
     */
    public Object convertValue(Object value)
    {
	if (this == Operator.CONTAINS)
	{
	    value = "%" + value + "%";
	}
	else if (this == Operator.BEGINS_WITH)
	{
	    value = value + "%";
	}
	else if (this == Operator.ENDS_WITH)
	{
	    value = "%" + value;
	}
	return value;
    }

}
