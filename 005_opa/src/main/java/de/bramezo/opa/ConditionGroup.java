/*
 * Node of a condition tree. It holds Condition objects and nested ConditionGroup children joined
 * by AND or OR, with AND by default. ComplexCondition walks this tree to initialise every
 * condition. Both lists are returned directly, so callers can modify them.
 */
package de.bramezo.opa;

import java.util.ArrayList;
import java.util.List;

public class ConditionGroup
{
	public static enum Operator
	{
		AND,
		OR;

		@Override
		public String toString()
		{
			return name();
		}
	}
	
	private Operator operator;
	
	private List<Condition> conditions = new ArrayList<Condition>();

	private List<ConditionGroup> groups = new ArrayList<ConditionGroup>();
	
	public ConditionGroup()
	{
		this(Operator.AND);
	}
	
	public ConditionGroup(Operator op)
	{
		this.operator = op;
	}

	public Operator getOperator() 
	{
		return operator;
	}

	public List<Condition> getConditions()
	{
		return conditions;
	}
	
	public void addCondition(Condition con)
	{
		conditions.add(con);
	}

	public List<ConditionGroup> getConditionGroups() 
	{
		return groups;
	}
	
	public void addGroup(ConditionGroup cgroup)
	{
		groups.add(cgroup);
	}
}
