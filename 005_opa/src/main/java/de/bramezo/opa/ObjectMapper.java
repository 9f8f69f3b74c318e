/*
 * Maps one class to a database table and builds the Attribute list that describes its persisted
 * fields. The constructor only stores the class, its XML configuration element and the
 * EntityManager. The real work happens in init, which the getters for table, schema, attributes
 * and primary keys trigger on first use. Mappers form a tree through parent and children: init
 * runs the parent's init first, getAttribute and getAttributesRecursive walk up through parents,
 * and getMapper by discriminator walks down through children. After init the configuration element
 * is dropped, so every setting must be read inside it.
 */
package de.bramezo.opa;

import de.bramezo.util.rcp.W3CDomUtils;
import de.bramezo.opa.accessors.FieldAccessor;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ObjectMapper
{

    /**
     * Superclass mapper; its attributes and primary keys reach this one through the recursive
     * lookups, and its isCacheable setting replaces this one's.
     */
    private ObjectMapper parent;
    private List<ObjectMapper> children;
    private String schema;
    private String table;
    private Class<?> mappedClass;
    /**
     * XML element with this class's mapping settings; read only during init and set to null at its
     * end.
     */
    private Element configuration;
    private boolean initialized = false;
    /**
     * Primary key attributes in the order of getPrimaryKeyNames; may hold attributes created by a
     * parent mapper.
     */
    private List<Attribute> primaryKeyAttributes = new ArrayList();
    /**
     * Attributes for this class's own fields and any mapped superclass fields, plus inherited
     * primary key attributes that init adds.
     */
    private List<Attribute> attributes = new ArrayList();
    private String discriminatorColumn;
    private int defaultDepth;
    private boolean isReadOnly = false;
    private boolean isCacheable = true;
    private boolean isUseUpdateAfterInsert = false;
    private EntityManager entityManager;

    public int getDefaultDepth()
    {
        return defaultDepth;
    }

    public ObjectMapper(EntityManager entityManager, Class<?> mappedClass, Element config)
    {
        this.mappedClass = mappedClass;
        this.configuration = config;
        this.entityManager = entityManager;
    }

    /**
     * Synchronized and guarded by initialized, which is set before any work. Re-entrant calls
     * during init, such as getAttributes from getAttributesRecursive or a mappedBy lookup that
     * reaches this mapper, therefore return at once instead of recursing.
     */
    synchronized void init() throws ConfigurationException
    {
        if (initialized)
        {
            return;
        }
        initialized = true;
        // The parent is initialized first because the primary key names below may come from its
        // primary key attributes.
        if (parent != null)
        {
            parent.init();
        }
        if (configuration.hasAttribute("schema"))
        {
            this.schema = configuration.getAttribute("schema");
        }
        // DOM getAttribute returns an empty string for a missing attribute, so the length check is
        // what falls back to the simple class name, e.g. class Customer maps to table Customer.
        table = configuration.getAttribute("table");

        if (table == null || table.length() == 0)
        {
            table = mappedClass.getSimpleName();
        }
        String tmp = configuration.getAttribute("isCacheable");
        if (tmp != null && tmp.length() > 0)
        {
            // Boolean.parseBoolean gives true only for "true" in any case, so any other non-empty
            // text turns the flag off.
            isCacheable = Boolean.parseBoolean(tmp);
        }

        tmp = configuration.getAttribute("isReadonly");
        if (tmp != null && tmp.length() > 0)
        {
            isReadOnly = Boolean.parseBoolean(tmp);
        }

        tmp = configuration.getAttribute("isUseUpdateAfterInsert");
        if (tmp != null && tmp.length() > 0)
        {
            isUseUpdateAfterInsert = Boolean.parseBoolean(tmp);
        }

        if (configuration.hasAttribute("discriminatorColumn"))
        {
            this.discriminatorColumn = configuration.getAttribute("discriminatorColumn");
        }

        // Attributes must exist before primary key names are matched against them.
        initByFields();

        //nun das Thema Primary-Keys auf die Attribute mappen
        List<String> pkAttributeNames = getPrimaryKeyNames();
        //alle Attribute, evtl. auch die der Superklasse(n)

        List<Attribute> allAttributes = getAttributesRecursive();

        // Each key name is matched against this mapper's and all ancestors' attributes. A match
        // from a parent is also added to this mapper's own list so its own lookups see it. Names
        // with no matching attribute are skipped without error.
        for (String pkName : pkAttributeNames)
        {
            for (Attribute attribute : allAttributes)
            {
                if (attribute.getName().equals(pkName))
                {
                    primaryKeyAttributes.add(attribute);
                    if (!attributes.contains(attribute))
                    {
                        attributes.add(attribute);
                    }
                }
            }
        }
        // Fails when no name matched, e.g. a root class without an id field and without a
        // primaryKey setting.
        if (primaryKeyAttributes.size() == 0)
        {
            throw new ConfigurationException("Objects must have a primary Key: " + this.mappedClass);
        }
        //cleanup - Memory effizienz
        configuration = null;
    }

    public boolean isUseUpdateAfterInsert()
    {
        return isUseUpdateAfterInsert;
    }

    /**
     * Collects attributes from this mapper up through each parent, the child's first, skipping any
     * already collected, so inherited primary keys appear once.
     */
    public List<Attribute> getAttributesRecursive() throws ConfigurationException
    {
        List<Attribute> allAttributes = new ArrayList();
        ObjectMapper mapper = this;
        while (mapper != null)
        {
            List<Attribute> attrs = mapper.getAttributes();
            for (Attribute attr : attrs)
            {
                if (!allAttributes.contains(attr))
                {
                    allAttributes.add(attr);
                }
            }
            mapper = mapper.getParent();
        }
        return allAttributes;
    }

    /**
     * Key names come from the primaryKey setting split at dots, so "a.b" gives [a, b]. Without it,
     * a child reuses its parent's key names and a root mapper defaults to [id].
     */
    private List<String> getPrimaryKeyNames() throws ConfigurationException
    {

        List<String> primaryKeys = null;
        String pks = configuration.getAttribute("primaryKey");
        if (pks != null && pks.length() > 0)
        {
            String[] pk = pks.split(Pattern.quote("."));
            primaryKeys = new ArrayList();
            primaryKeys.addAll(Arrays.asList(pk));
        }
        else if (parent != null)
        {
            List<Attribute> pkAttributes = parent.getPrimaryKeyAttributes();
            primaryKeys = new ArrayList();
            for (int i = 0; i < pkAttributes.size(); i++)
            {
                primaryKeys.add(pkAttributes.get(i).getName());
            }
        }
        else
        {
            primaryKeys = new ArrayList();
            primaryKeys.add("id");
        }

        return primaryKeys;

    }

    /**
     * When using init by fields we try to find the fields in the
     * class and automatically create mappings.
     * 
     * @throws ConfigurationException
     */
    private void initByFields() throws ConfigurationException
    {
        // The class's declared fields come first, then those of as many direct superclasses as
        // mappedSuperclasses gives; e.g. 2 adds the parent's and the grandparent's fields.
        Field[] fields = mappedClass.getDeclaredFields();
        String tmp = configuration.getAttribute("mappedSuperclasses");
        int mappedSuperclasses = 0;
        if (tmp != null && tmp.length() > 0)
        {
            // A non-numeric value throws NumberFormatException, which is not wrapped in a
            // ConfigurationException.
            mappedSuperclasses = Integer.parseInt(tmp);
        }
        Class<?> clazz = mappedClass.getSuperclass();
        for (int i = 0; i < mappedSuperclasses; i++)
        {
            if (clazz == null)
            {
                throw new ConfigurationException("mapperSuperclasses defines to many superclasses: " + mappedClass);
            }
            fields = (Field[]) concatArray(fields, clazz.getDeclaredFields());
            clazz = clazz.getSuperclass();
        }
        for (int i = 0; i < fields.length; i++)
        {
            Field field = fields[i];
            if (Modifier.isTransient(field.getModifiers()) || Modifier.isStatic(field.getModifiers()))
            {
                continue;
            }
            // Transient and static fields were skipped above; this XPath lookup finds the
            // attribute element for the field, or null, in which case every default applies.
            Element attributeConfig = (Element) W3CDomUtils.selectSingleNode(configuration, "attribute[@name='" + field.getName() + "']");
            createAttribute(field, attributeConfig);
        }
    }

    /**
     * Builds one Attribute for a field and appends it to this mapper's list. An accessorClass in
     * the config wins; otherwise an override registered with the EntityManager for the field type;
     * otherwise a FieldAccessor. Any failure to load or instantiate becomes a
     * ConfigurationException.
     */
    private Attribute createAttribute(Field field, Element config) throws ConfigurationException
    {
        String name = field.getName();
        String accessorName = null;
        Accessor accessor = null;
        Map<String, String> params = null;

        if (config != null)
        {
            accessorName = config.getAttribute("accessorClass");
        }
        try
        {
            if (accessorName == null || accessorName.length() == 0)
            {
                AccessorOverride ao = entityManager.getAccessorOverride(field.getType());
                if (ao != null)
                {
                    accessor = (Accessor) ao.getAccessorClass().newInstance();
                    params = ao.getParams();
                }
            }
            if (accessor == null && (accessorName == null || accessorName.length() == 0))
            {
                accessor = new FieldAccessor();
            }
            if (accessor == null)
            {
                Class<?> clazz = Class.forName(accessorName);
                accessor = (Accessor) clazz.newInstance();
            }
        }
        catch (Exception ex)
        {
            throw new ConfigurationException("Could not load Accessor", ex);
        }
        // params stays null unless an override supplied them; the accessor gets this mapper's
        // class even for fields taken from a superclass.
        accessor.init(getMappedClass(), name, params);

        Attribute attribute = new Attribute(this);
        attribute.setName(name);
        attribute.setAccessor(accessor);
        //evtl. haben wir den Feldnamen umgemappt
        String dbfieldname = null;
        String mappingTable = null;
        if (config != null)
        {
            // A missing referenceOnly attribute yields an empty string, so the flag is false.
            attribute.setReferenceOnly(Boolean.parseBoolean(config.getAttribute("referenceOnly")));
        }
        //evtl. sind wir eine "mappedBy Seite" also eine nicht relevante Referenzseite
        Attribute mappedBy = null;
        if (config != null)
        {
            dbfieldname = config.getAttribute("column");
            // The optional mappingTable element gives the link table name and its column and
            // inverseColumn pairs of attribute name to column name.
            Element mappingConfig = (Element) W3CDomUtils.selectSingleNode(config, "mappingTable");
            if (mappingConfig != null)
            {
                mappingTable = mappingConfig.getAttribute("table");
                attribute.setMappingTable(mappingTable);
                List<Node> list = W3CDomUtils.selectNodes(mappingConfig, "column");
                for (int i = 0; i < list.size(); i++)
                {
                    Element element = (Element) list.get(i);
                    String attrName = element.getAttribute("attribute");
                    String columnName = element.getAttribute("name");
                    attribute.addMappingColumn(attrName, columnName);
                }
                list = W3CDomUtils.selectNodes(mappingConfig, "inverseColumn");
                for (int i = 0; i < list.size(); i++)
                {
                    Element element = (Element) list.get(i);
                    String attrName = element.getAttribute("attribute");
                    String columnName = element.getAttribute("name");
                    attribute.addInverseMappingColumn(attrName, columnName);
                }
            }
            attribute.setKeepListOrder(Boolean.parseBoolean(config.getAttribute("keepListOrder")));

            String mappingAttributeName = config.getAttribute("mappedBy");
            if (mappingAttributeName != null && mappingAttributeName.length() > 0)
            {
                // The target mapper is found by the accessor's generic type when there is one,
                // else by its plain type, and is initialized so its attributes exist. mappedBy
                // stays null if the target has no attribute of that name.
                Class<?> type = accessor.getGenericType();
                if (type == null)
                {
                    type = accessor.getType();
                }
                ObjectMapper om = entityManager.getObjectMapper(type);
                om.init();
                mappedBy = om.getAttribute(mappingAttributeName);
            }
        }
        // Without a column setting the database column is the field name.
        if (dbfieldname == null || dbfieldname.length() == 0)
        {
            dbfieldname = name;
        }
        attribute.setDatabaseField(dbfieldname);
        attribute.setMappedBy(mappedBy);
        attributes.add(attribute);
        return attribute;
    }

    /**
     * Returns the first attribute with exactly this name, searching this mapper before its
     * ancestors; null when none matches.
     */
    public Attribute getAttribute(String attributeName) throws ConfigurationException
    {
        List<Attribute> attributes = getAttributesRecursive();
        Attribute attribute = null;
        for (Attribute attr : attributes)
        {
            if (attr.getName().equals(attributeName))
            {
                attribute = attr;
                break;
            }
        }
        return attribute;

    }

    /**
     * Joins two arrays into a new one typed by the first array's component type, e.g. 3 fields
     * plus 2 give a Field[5] with the first array's entries first.
     */
    private Object concatArray(Object array, Object array2)
    {
        Class<?> type = array.getClass().getComponentType();
        int newSize = Array.getLength(array) + Array.getLength(array2);
        Object tmp = Array.newInstance(type, newSize);
        System.arraycopy(array, 0, tmp, 0, Array.getLength(array));
        System.arraycopy(array2, 0, tmp, Array.getLength(array), Array.getLength(array2));
        return tmp;
    }

    public String getTable() throws ConfigurationException
    {
        init();
        return table;
    }

    public String getSchema() throws ConfigurationException
    {
        init();
        return schema;
    }

    public Class<?> getMappedClass()
    {
        return mappedClass;
    }

    public List<Attribute> getPrimaryKeyAttributes() throws ConfigurationException
    {
        init();
        return primaryKeyAttributes;
    }

    public List<Attribute> getAttributes() throws ConfigurationException
    {
        init();
        return attributes;
    }

    public ObjectMapper getParent()
    {
        return parent;
    }

    public void setParent(ObjectMapper parent)
    {
        this.parent = parent;
    }

    /**
     * The returned list is the live one, so entries added through it become children searched by
     * getMapper(String).
     */
    public List<ObjectMapper> getChildren()
    {
        if (children == null)
        {
            children = new ArrayList<ObjectMapper>();
        }
        return children;
    }

    public String getDiscriminatorColumn()
    {
        return discriminatorColumn;
    }

    public String getDiscriminatorValue()
    {
        return mappedClass.getSimpleName();
    }

    public ObjectMapper getRootMapper()
    {
        ObjectMapper mapper = this;
        while (mapper.getParent() != null)
        {
            mapper = mapper.getParent();
        }
        return mapper;
    }

    public boolean hasAttribute(Attribute attribute) throws ConfigurationException
    {
        return getAttributes().contains(attribute);
    }

    /**
     * Checks only this mapper's own list, not its parents', unlike getAttribute.
     */
    public boolean hasAttribute(String name) throws ConfigurationException
    {
        boolean contains = false;
        for (int i = getAttributes().size() - 1; i >= 0; i--)
        {
            if (getAttributes().get(i).getName().equals(name))
            {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Walks up to the first mapper whose own list holds the attribute; null if none does. An
     * inherited primary key attribute resolves to this mapper, since init copied it into the own
     * list.
     */
    public ObjectMapper getMapper(Attribute attribute) throws ConfigurationException
    {
        ObjectMapper mapper = this;
        while (mapper != null && !mapper.getAttributes().contains(attribute))
        {
            mapper = mapper.getParent();
        }
        return mapper;
    }

    /**
     * Depth-first search from this mapper through its children for the class whose simple name
     * equals the value; null when none matches.
     */
    public ObjectMapper getMapper(String discriminatorValue)
    {
        ObjectMapper mapper = null;
        if (discriminatorValue.equals(getDiscriminatorValue()))
        {
            mapper = this;
        }
        else
        {
            for (ObjectMapper map : getChildren())
            {
                mapper = map.getMapper(discriminatorValue);
                if (mapper != null)
                {
                    break;
                }
            }
        }
        return mapper;

    }

    public boolean isCacheable()
    {
        // With a parent, only that parent's own flag counts, so a child's isCacheable setting has
        // no effect.
        if (parent != null)
        {
            return parent.isCacheable;
        }
        return isCacheable;
    }

    public boolean isReadOnly()
    {
        return isReadOnly;
    }

    public String toString()
    {
        return getMappedClass().toString();
    }
}
