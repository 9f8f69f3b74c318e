/*
 * Builds the join structure for a query over one entity class. Attribute paths become path
 * elements, each with an attribute and a table alias. They are kept in a map keyed by slash-joined
 * path and in one list per path. Conditions in a ConditionGroup tree, and native selected
 * attributes, then resolve their columns against those elements. The build runs lazily, on the
 * first call to getConditions, getAllPathElements or getSelectedAttributes. Paths, conditions and
 * selected attributes must therefore be set before any of these calls, because later changes are
 * never resolved. Depth, limit, distinct and ordering are only stored here.
 */
package de.bramezo.opa;

import de.bramezo.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ComplexCondition<T>  
{
	private static final Log LOG = Log.getLogger(ComplexCondition.class);

	private String[] paths;
	private Class<T> returnClass;

	private EntityManager entityManager;
	
	private Map<String, PathElement> pathElementsMap = new HashMap<String, PathElement>();
	private boolean initialized = false;
	
	private List<List<PathElement>> pathElements = new ArrayList<List<PathElement>>();
	
	private ConditionGroup conditions = new ConditionGroup();
	private int depth = Integer.MAX_VALUE;
	
	private Attribute orderAttribute;
	private OrderType orderType = OrderType.ASCENDING;
	
	private int limit;
	private boolean distinct;
	
	public static enum OrderType
	{
		ASCENDING,
		DECENDING
	}
	
	public ComplexCondition(EntityManager em, Class<T> returnType) throws ConfigurationException
	{
		// checkEntity runs before the mapper lookup. The depth then comes from the return class's
		// mapper, replacing the MAX_VALUE start value.
		setReturnClass(returnType);
		this.entityManager = em;
		em.checkEntity(returnType);
		ObjectMapper om = em.getObjectMapper(returnType);
		depth = om.getDefaultDepth();
	}
	
	private List<AttributeByPath> selectedAttributes;
	
	/**
	 * The attributes given here are resolved in init, so they must be set before the first lazy
	 * call.
	 */
	public void setNative(List<AttributeByPath> selectedAttributes)
	{
		this.selectedAttributes = selectedAttributes;
	}
	
	/**
	 * Runs once it has succeeded. A ConfigurationException reaches the caller and leaves
	 * initialized unset, so no query is built from a half-built condition.
	 */
	private void init() throws ConfigurationException
	{
		if (!initialized)
		{
			try
			{
				String tableAlias = "a";
				ObjectMapper om = entityManager.getObjectMapper(returnClass);
				int index = 0;
				// Registers the return class and each ancestor mapper's class under a slash plus
				// the class name, with aliases __0, __1 and so on. For example, a class with one
				// parent gets __0 and its parent gets __1.
				while (om != null)
				{
					PathElement pe = new PathElement();
					pe.setPath("/" + om.getMappedClass().getName());
					pathElementsMap.put(pe.getPath(), pe);
					pe.setTableAlias("__" + index++);
					pe.setAttribute(new BaseTypeAttribute(om));
					om = om.getParent();
				}
				// Each path is relative to the return class, for example orders/items, and its
				// prefixes /orders and /orders/items become keys. A prefix already seen in an
				// earlier path reuses that element and its alias.
				for (int i = 0; paths != null && i < paths.length; i++)
				{
					String[] pElements = paths[i].split("/");
					String path = "";
					List<PathElement> elements = new ArrayList<ComplexCondition<T>.PathElement>();
					pathElements.add(elements);
					ObjectMapper mapper = entityManager.getObjectMapper(returnClass);
					ObjectMapper smapper = mapper;
					for (int x = 0; x < pElements.length; x++)
					{
						path += "/" + pElements[x];
						PathElement pe = pathElementsMap.get(path);
						Attribute attribute = null;
						String tmp = pElements[x];
						// A parenthesised prefix on a segment is cut away up to the closing
						// parenthesis before the attribute lookup.
						if (tmp.contains("("))
						{
							tmp = tmp.substring(tmp.indexOf(")") + 1);
						}
						attribute = smapper.getAttribute(tmp);
						if (pe == null)
						{
							pe = new PathElement();
							pathElementsMap.put(path, pe);
							pe.setPath(path);
							pe.setAttribute(attribute);
							pe.setTableAlias(tableAlias);
							// New elements get letter aliases in order of first appearance. For
							// example, orders/items then orders/customer give /orders a,
							// /orders/items b and /orders/customer c.
							tableAlias = String.valueOf((char)(tableAlias.charAt(0) + 1));
						}
						elements.add(pe);
						// The next segment is looked up in the mapper of this attribute's type,
						// which for a generic list field is its element type.
						smapper = entityManager.getObjectMapper(attribute.getType());
					}
					// Puts first in the list the class element of the mapper that getMapper
					// returns for the first attribute, which gives the table the path starts from.
					om = mapper.getMapper(elements.get(0).getAttribute());
					PathElement pe = pathElementsMap.get("/" + om.getMappedClass().getName());
					elements.add(0, pe);
				}
				
				// A stack reaches nested groups at any depth. This must follow the path loop,
				// because each condition looks up its path element.
				Stack<ConditionGroup> cons = new Stack<ConditionGroup>();
				cons.add(conditions);
				while (!cons.isEmpty())
				{
					ConditionGroup cgroup = cons.pop();
					for (Condition condition : cgroup.getConditions())
					{
						condition.init(this);
					}
					cons.addAll(cgroup.getConditionGroups());
				}
				
				
				for (int i = 0; selectedAttributes != null && i < selectedAttributes.size(); i++)
				{
					selectedAttributes.get(i).init(this);
				}
			}
			catch (ConfigurationException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
		initialized = true;
	}
	
	public String[] getPaths() 
	{
		return paths;
	}

	public void setPaths(String ...paths) 
	{
		this.paths = paths;
	}

	public Class<T> getReturnClass() 
	{
		return returnClass;
	}

	public void setReturnClass(Class<T> returnClass) 
	{
		this.returnClass = returnClass;
	}

	public List<PathElement> getAllPathElements() throws ConfigurationException
	{
		init();
		// Returns a new list in HashMap order, so the element order is not defined.
		return new ArrayList<PathElement>(pathElementsMap.values());
	}
	
	class PathElement
	{
		private String path;
		private Attribute attribute;
		private String tableAlias;

		@Override
		public String toString()
		{
			return path + " alias: " + tableAlias;
		}
		
		public Attribute getAttribute() 
		{
			return attribute;
		}

		public void setAttribute(Attribute attribute) 
		{
			this.attribute = attribute;
		}

		public String getPath() 
		{
			return path;
		}
		
		public void setPath(String path) 
		{
			this.path = path;
		}

		public String getTableAlias() 
		{
			return tableAlias;
		}

		public void setTableAlias(String tableAlias) 
		{
			this.tableAlias = tableAlias;
		}
	}

	public ConditionGroup getConditions() throws ConfigurationException
	{
		init();
		return conditions;
	}

	public void setConditions(ConditionGroup conditions) 
	{
		this.conditions = conditions;
	}

	public ComplexCondition<T> addCondition(Condition con) 
	{
		conditions.addCondition(con);
		return this;
	}
	
	public PathElement getPathElement(String path)
	{
		// A missing leading slash is added, so orders and /orders find the same key. An unknown
		// path, or any path before init, gives null.
		if (!path.startsWith("/"))
		{
			path = "/" + path;
		}
		return pathElementsMap.get(path);
	}

	public EntityManager getEntityManager() 
	{
		return entityManager;
	}

	public int getDepth() 
	{
		return depth;
	}
	
	public List<List<PathElement>> getPathElements() 
	{
		return pathElements;
	}
	
	/**
	 * Stands for an entity class rather than a field. Its getType yields that class, so
	 * Condition.init can fetch the class's mapper. It has no accessor and a fixed placeholder
	 * database field.
	 */
	class BaseTypeAttribute extends Attribute
	{
		private Class<?> type;
		String dbField;
		
		public BaseTypeAttribute(ObjectMapper om) 
		{
			super(om);
			type = om.getMappedClass();
			dbField = "XXX";
		}

		@Override
		public Accessor getAccessor()
		{
			return null;
		}

		@Override
		public Class<?> getType()
		{
			return type;
		}
		
		@Override 
		public String getDatabaseField()
		{
			return dbField;
		}
		
		@Override
		public Class<?> getFieldType()
		{
			return Object.class;
		}
	}

	public void setDepth(int depth) 
	{
		this.depth = depth;
	}

	public void setLimit(int fetchCount) 
	{
		this.limit = fetchCount;
	}

	/**
	 * Keeps the current order type, which is ASCENDING unless changed.
	 */
	public void setOrderBy(Attribute attribute) 
	{
		this.orderAttribute = attribute;
	}

	public void setOrderBy(Attribute attribute, OrderType orderType) 
	{
		this.orderAttribute = attribute;
		this.orderType = orderType;
	}

	public Attribute getOrderAttribute() 
	{
		return orderAttribute;
	}

	public int getLimit() 
	{
		return limit;
	}

	public boolean isDistinct() 
	{
		return distinct;
	}

	public void setDistinct(boolean distinct) 
	{
		this.distinct = distinct;
	}

	public List<AttributeByPath> getSelectedAttributes() throws ConfigurationException
	{
		init();
		return selectedAttributes;
	}

	public OrderType getOrderType()
	{
		return orderType;
	}

	public void setOrderType(OrderType orderType) {
		this.orderType = orderType;
	}
}
