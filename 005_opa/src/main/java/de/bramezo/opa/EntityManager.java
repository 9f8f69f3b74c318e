/*
 * Stores mapped objects as rows in a JDBC database and rebuilds them from query results, using the
 * ObjectMapper tree read from XML mapping files. A thread's calls follow a fixed order:
 * startTransaction takes a pooled or new connection into a thread-local wrapper, store and the
 * query methods run on it, and closeTransaction or rollbackTransaction ends it and returns the
 * connection to the idle list. Values cross the database boundary through per-type Converter
 * clones of the static prototypes, and references to mapped classes become their first key value.
 * A shared object cache, keyed by root class and key, lets queries reuse built objects; objects
 * stored in a rolled-back transaction are dropped from it.
 */
package de.bramezo.opa;

import de.bramezo.log.Log;
import de.bramezo.opa.adapters.H2DBAdapter;
import de.bramezo.opa.converters.ClassConverter;
import de.bramezo.opa.converters.DateConverter;
import de.bramezo.opa.converters.EnumConverter;
import de.bramezo.opa.converters.GUIDConverter;
import de.bramezo.opa.converters.OperatorConverter;
import de.bramezo.opa.converters.PrimitiveTypeConverter;
import de.bramezo.opa.converters.StringArrayConverter;
import de.bramezo.util.GUID;
import de.bramezo.util.rcp.W3CDomUtils;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stores and rebuilds mapped objects (see ObjectMapper) in a JDBC database. Each thread has its
 * own transaction and connection; transactions nest, the outermost close commits and a rollback
 * ends the whole transaction. Connections are opened on the first transaction and kept for reuse.
 */
public class EntityManager
{
    private static final Log LOG = Log.getLogger(EntityManager.class);
    /**
     * Prefix marking a password as already Base64 encoded; setDbPassword keeps prefixed values as
     * they are, and startTransaction strips it before decoding.
     */
    private static final String ENCODED = "{enc}";
    /**
     * Registry by name; a later manager with the same name replaces the earlier entry.
     */
    private static final Map<String, EntityManager> instances = new ConcurrentHashMap<String, EntityManager>();
    /**
     * Volatile so getDefaultEntityManager can read it without the class lock that the constructor
     * holds while writing it.
     */
    private static volatile EntityManager defaultEntityManager;
    /**
     * Converter chosen by the first entry whose type the value type is assignable to.
     */
    private static final Map<Class<?>, Converter> prototypes = new LinkedHashMap<Class<?>, Converter>();

    /**
     * Insertion order is the match order in converter(), so the specific types come first and
     * Object, which matches every class, comes last as the catch-all; a type assignable to two
     * entries gets the earlier one's converter.
     */
    static
    {
        prototypes.put(Date.class, new DateConverter());
        prototypes.put(Operator.class, new OperatorConverter());
        prototypes.put(Enum.class, new EnumConverter());
        prototypes.put(String[].class, new StringArrayConverter());
        prototypes.put(GUID.class, new GUIDConverter());
        prototypes.put(Class.class, new ClassConverter());
        prototypes.put(Object.class, new PrimitiveTypeConverter());
    }

    private String name;
    private String dbUrl;
    private String dbUsername;
    private String dbPassword;
    private String dbDriver;
    private DatabaseAdapter databaseAdapter;
    /**
     * Keyed by the mapped class; loadConfiguration fills it, and a later mapping of the same class
     * replaces the earlier mapper.
     */
    private Map<Class<?>, ObjectMapper> mappers = new ConcurrentHashMap<Class<?>, ObjectMapper>();
    /**
     * Keyed by field type, not by the class that owns the field.
     */
    private Map<Class<?>, AccessorOverride> accessorOverrides = new ConcurrentHashMap<Class<?>, AccessorOverride>();
    /**
     * One clone of a prototype for each converted type, so setConvertedClass never changes the
     * shared prototype.
     */
    private Map<Class<?>, Converter> converters = new ConcurrentHashMap<Class<?>, Converter>();
    /**
     * Copy-on-write lists let listeners be added while another thread is iterating them.
     */
    private List<EntityListener> entityListeners = new CopyOnWriteArrayList<EntityListener>();
    private List<PersistenceListener> persistenceListeners = new CopyOnWriteArrayList<PersistenceListener>();
    /**
     * Every use in this class synchronizes on the cache itself.
     */
    private PersistenceObjectCache cache = new PersistenceObjectCache();
    /**
     * Null means this thread has no open transaction.
     */
    private ThreadLocal<ConnectionWrapper> transaction = new ThreadLocal<ConnectionWrapper>();
    /**
     * Open connections free for reuse, guarded by synchronizing on the list; the last one returned
     * is the first one taken.
     */
    private List<ConnectionWrapper> idle = new ArrayList<ConnectionWrapper>();

    /**
     * A connection and the state of the transaction that uses it.
     */
    public static class ConnectionWrapper
    {
        private Connection connection;
        /**
         * Nesting count: 1 for the outermost transaction, raised by each nested start and lowered
         * by each close.
         */
        private int depth;
        /**
         * Cache keys that store added during this transaction, removed from the cache on rollback
         * and cleared when the transaction ends.
         */
        private List<String> cacheKeys = new ArrayList<String>();

        ConnectionWrapper(Connection connection)
        {
            this.connection = connection;
        }

        public Connection getConnection()
        {
            return connection;
        }
    }

    /**
     * Registers the manager under its name. The first one created is the default, and so is a
     * later one with the default's name.
     */
    public EntityManager(String name)
    {
        this.name = name;
        // Registered before the default check, so getInstance finds it even when it does not
        // become the default.
        instances.put(name, this);
        synchronized (EntityManager.class)
        {
            // Name comparison runs under the class lock so that two constructors cannot both see a
            // null default.
            if (defaultEntityManager == null || defaultEntityManager.name.equals(name))
            {
                defaultEntityManager = this;
            }
        }
    }

    public static EntityManager getInstance(String name)
    {
        return instances.get(name);
    }

    public static EntityManager getDefaultEntityManager()
    {
        return defaultEntityManager;
    }

    /**
     * Reads a mapping file: the root element's attributes url, driver, username, password and
     * adapter set the database; each child element with a name attribute maps that class, each
     * accessorOverride child registers an accessor for a field type. Mappings accumulate; no
     * connection is opened.
     */
    public void loadConfiguration(URL url) throws ConfigurationException
    {
        Element root;
        try
        {
            // Every failure below, whether parse, class lookup or adapter construction, is wrapped
            // into one ConfigurationException at the catch.
            root = W3CDomUtils.read(url).getDocumentElement();
            if (root.hasAttribute("url"))
            {
                setDbUrl(root.getAttribute("url"));
            }
            if (root.hasAttribute("username"))
            {
                setDbUsername(root.getAttribute("username"));
            }
            if (root.hasAttribute("password"))
            {
                setDbPassword(root.getAttribute("password"));
            }
            if (root.hasAttribute("driver"))
            {
                setDbDriver(root.getAttribute("driver"));
            }
            if (root.hasAttribute("adapter"))
            {
                // The adapter class needs a no-argument constructor; it replaces any adapter
                // already set or chosen.
                setDatabaseAdapter((DatabaseAdapter) Class.forName(root.getAttribute("adapter")).getDeclaredConstructor().newInstance());
            }
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
            {
                // Text, comment and other non-element children are skipped.
                if (node.getNodeType() != Node.ELEMENT_NODE)
                {
                    continue;
                }
                Element element = (Element) node;
                if (element.getNodeName().equals("accessorOverride"))
                {
                    Map<String, String> params = new HashMap<String, String>();
                    for (Node param : W3CDomUtils.selectNodes(element, "param"))
                    {
                        params.put(((Element) param).getAttribute("name"), ((Element) param).getAttribute("value"));
                    }
                    // The type attribute names the field type that the override applies to, and
                    // the class attribute names the accessor class; each param child adds one
                    // name/value pair.
                    accessorOverrides.put(Class.forName(element.getAttribute("type")), new AccessorOverride(Class.forName(element.getAttribute("class")), params));
                }
                else if (element.hasAttribute("name"))
                {
                    Class<?> type = Class.forName(element.getAttribute("name"));
                    // Elements without a name attribute and not named accessorOverride are
                    // ignored.
                    mappers.put(type, new ObjectMapper(this, type, element));
                }
            }
        }
        catch (Exception ex)
        {
            // Settings and mappers read before the failure are kept, and the parent links below
            // are not built on this path.
            throw new ConfigurationException("Unable to load mapping " + url, ex);
        }
        // the parent of a mapper is the mapper of its nearest mapped superclass
        for (ObjectMapper om : mappers.values())
        {
            // Runs over every mapper, including those from earlier loads; the getParent() == null
            // test stops at the first mapped superclass found and skips mappers already linked.
            // With C extends B extends A and only A and C mapped, C's parent is A.
            for (Class<?> c = om.getMappedClass().getSuperclass(); c != null && om.getParent() == null; c = c.getSuperclass())
            {
                ObjectMapper parent = mappers.get(c);
                if (parent != null)
                {
                    om.setParent(parent);
                    parent.getChildren().add(om);
                }
            }
        }
    }

    public void setDbUrl(String dbUrl)
    {
        this.dbUrl = dbUrl;
    }

    public void setDbUsername(String dbUsername)
    {
        this.dbUsername = dbUsername;
    }

    public void setDbDriver(String dbDriver) throws ClassNotFoundException
    {
        // Loads the driver class first, so an unknown name throws before the field changes.
        Class.forName(dbDriver);
        this.dbDriver = dbDriver;
    }

    public void setDatabaseAdapter(DatabaseAdapter databaseAdapter)
    {
        this.databaseAdapter = databaseAdapter;
    }

    /**
     * Keeps the password and returns the form to store in a settings file, which it takes back
     * unchanged.
     */
    public String setDbPassword(String password)
    {
        // Example: "secret" is kept as "{enc}c2VjcmV0"; passing that result back returns it
        // unchanged, and null stays null.
        if (password != null && !password.startsWith(ENCODED))
        {
            password = ENCODED + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
        }
        this.dbPassword = password;
        return password;
    }

    /**
     * Without a set adapter, H2DBAdapter for an H2 url, else DefaultDatabaseAdapter.
     */
    private DatabaseAdapter adapter()
    {
        if (databaseAdapter == null)
        {
            // Chosen once, on first use, from the url at that moment, and kept even if the url
            // changes later.
            databaseAdapter = dbUrl != null && dbUrl.startsWith("jdbc:h2:") ? new H2DBAdapter() : new DefaultDatabaseAdapter();
        }
        return databaseAdapter;
    }

    public void addEntityListener(EntityListener listener)
    {
        entityListeners.add(listener);
    }

    public void addPersistenceListener(PersistenceListener listener)
    {
        persistenceListeners.add(listener);
    }

    // ------------------------------------------------------------------ transactions

    public void startTransaction() throws PersistenceException
    {
        ConnectionWrapper cw = transaction.get();
        if (cw != null)
        {
            // A nested start only counts; it fires no adapter call and no listener event.
            cw.depth++;
            return;
        }
        synchronized (idle)
        {
            // Reuses the most recently returned idle connection when there is one.
            cw = idle.isEmpty() ? null : idle.remove(idle.size() - 1);
        }
        try
        {
            if (cw == null)
            {
                // Strips the prefix and decodes the Base64 form that setDbPassword stored.
                String password = dbPassword == null ? null : new String(Base64.getDecoder().decode(dbPassword.substring(ENCODED.length())), StandardCharsets.UTF_8);
                cw = new ConnectionWrapper(DriverManager.getConnection(dbUrl, dbUsername, password));
                // The adapter hears of new connections only, not of ones taken from the pool.
                adapter().connectionCreated(cw);
            }
            // Set on every start, pooled connections included, so commit and rollback control the
            // whole transaction.
            cw.connection.setAutoCommit(false);
        }
        catch (SQLException ex)
        {
            throw new PersistenceException("Unable to connect to " + dbUrl, ex);
        }
        // Reached only after connecting succeeded; on failure nothing is bound to the thread, so
        // the thread still has no transaction.
        cw.depth = 1;
        transaction.set(cw);
        adapter().transactionStarted(cw);
        PersistenceEvent evt = new PersistenceEvent(this);
        for (PersistenceListener listener : persistenceListeners)
        {
            listener.transactionStart(evt);
        }
    }

    /**
     * Commits when the outermost transaction closes. A failing commit rolls back.
     */
    public void closeTransaction() throws PersistenceException
    {
        ConnectionWrapper cw = currentTransaction();
        // Throws if no transaction is open; an inner close only lowers the count and commits
        // nothing.
        if (--cw.depth > 0)
        {
            return;
        }
        PersistenceEvent evt = new PersistenceEvent(this);
        try
        {
            // A listener that throws here prevents the commit and causes the rollback below.
            for (PersistenceListener listener : persistenceListeners)
            {
                listener.transactionBeforeCommit(evt);
            }
            cw.connection.commit();
        }
        catch (PersistenceException | SQLException | RuntimeException ex)
        {
            // Ends the whole transaction and drops its cached objects before the exception is
            // passed on, wrapped unless it is already a PersistenceException.
            rollbackTransaction();
            throw ex instanceof PersistenceException ? (PersistenceException) ex : new PersistenceException("Commit failed", ex);
        }
        // The after-commit listeners run once the transaction has ended, so this thread has none
        // open while they run.
        endTransaction(cw);
        for (PersistenceListener listener : persistenceListeners)
        {
            listener.transactionAfterCommit(evt);
        }
    }

    /**
     * Ends the whole transaction of this thread; does nothing when none is open. Objects stored in
     * it leave the cache.
     */
    public void rollbackTransaction() throws PersistenceException
    {
        ConnectionWrapper cw = transaction.get();
        if (cw == null)
        {
            return;
        }
        try
        {
            // Rolls back regardless of depth, so a rollback inside nested transactions ends all of
            // them.
            cw.connection.rollback();
        }
        catch (SQLException ex)
        {
            throw new PersistenceException("Rollback failed", ex);
        }
        finally
        {
            // Runs even when the rollback itself fails, so the cache cleanup, the thread's
            // unbinding and the rollback events always happen once a transaction exists.
            synchronized (cache)
            {
                for (String key : cw.cacheKeys)
                {
                    cache.remove(key);
                }
            }
            endTransaction(cw);
            PersistenceEvent evt = new PersistenceEvent(this);
            for (PersistenceListener listener : persistenceListeners)
            {
                listener.transactionRollback(evt);
            }
        }
    }

    /**
     * The connection goes back to the pool unless it has been closed.
     */
    private void endTransaction(ConnectionWrapper cw)
    {
        // Unbinds the thread first, so the next startTransaction on it opens a fresh transaction.
        transaction.remove();
        cw.cacheKeys.clear();
        adapter().transactionClosed(cw);
        try
        {
            // Only open connections return to the pool; a closed one is dropped and the adapter is
            // told.
            if (!cw.connection.isClosed())
            {
                synchronized (idle)
                {
                    idle.add(cw);
                }
                return;
            }
        }
        catch (SQLException ex)
        {
            // A connection whose state cannot be read is not pooled and is treated like a closed
            // one.
            LOG.error("", ex);
        }
        adapter().connectionClosed();
    }

    private ConnectionWrapper currentTransaction() throws PersistenceException
    {
        ConnectionWrapper cw = transaction.get();
        if (cw == null)
        {
            throw new PersistenceException("No transaction open");
        }
        return cw;
    }

    /**
     * The connection of this thread's transaction, the same one until it ends.
     */
    public Connection getConnection() throws PersistenceException
    {
        return currentTransaction().connection;
    }

    // ------------------------------------------------------------------ mapping

    /**
     * The initialized mapper of a mapped class, null for any other class.
     */
    public ObjectMapper getObjectMapper(Class<?> type) throws ConfigurationException
    {
        // Calls init on every lookup, so every caller gets an initialized mapper; a null type
        // gives null.
        ObjectMapper om = type == null ? null : mappers.get(type);
        if (om != null)
        {
            om.init();
        }
        return om;
    }

    void checkEntity(Class<?> type) throws ConfigurationException
    {
        if (getObjectMapper(type) == null)
        {
            throw new ConfigurationException("Class is not mapped: " + type);
        }
    }

    AccessorOverride getAccessorOverride(Class<?> fieldType)
    {
        return accessorOverrides.get(fieldType);
    }

    /**
     * Like getObjectMapper but throws ConfigurationException for an unmapped class instead of
     * returning null.
     */
    private ObjectMapper mapper(Class<?> type) throws ConfigurationException
    {
        checkEntity(type);
        return getObjectMapper(type);
    }

    /**
     * The values of the primary key attributes, in their order.
     */
    public Object[] getPrimaryKey(Object entity) throws ConfigurationException
    {
        List<Attribute> pks = mapper(entity.getClass()).getPrimaryKeyAttributes();
        Object[] values = new Object[pks.size()];
        for (int i = 0; i < values.length; i++)
        {
            // Values are read through each attribute's accessor and left unconverted.
            values[i] = pks.get(i).getAccessor().getValue(entity);
        }
        return values;
    }

    /**
     * The class name of the root mapper and the key, e.g. "a.Device:1234".
     */
    public String getCacheKey(Class<?> type, Object primaryKey)
    {
        ObjectMapper om = mappers.get(type);
        // Using the root mapper's class lets a subclass and its superclass share one cache entry
        // for the same key; an unmapped type uses its own name.
        return (om == null ? type : om.getRootMapper().getMappedClass()).getName() + ":" + primaryKey;
    }

    public void removeFromCache(Class<?> type, Object primaryKey)
    {
        synchronized (cache)
        {
            cache.remove(getCacheKey(type, primaryKey));
        }
    }

    private String cacheKey(ObjectMapper om, Object[] pk)
    {
        // A single key is used as it is; a composite key becomes a list, e.g. keys 1 and 2 give
        // "a.Device:[1, 2]".
        return getCacheKey(om.getMappedClass(), pk.length == 1 ? pk[0] : Arrays.asList(pk));
    }

    private Converter converter(Class<?> type) throws ConfigurationException
    {
        Converter converter = converters.get(type);
        if (converter == null)
        {
            // Primitive types are matched as Object, so they always get the PrimitiveTypeConverter
            // prototype; Object.class matching every class means any non-null type gets a
            // converter.
            Class<?> boxed = type.isPrimitive() ? Object.class : type;
            for (Map.Entry<Class<?>, Converter> entry : prototypes.entrySet())
            {
                if (entry.getKey().isAssignableFrom(boxed))
                {
                    try
                    {
                        // Cloned so each type's converter can hold its own converted class.
                        converter = (Converter) entry.getValue().clone();
                    }
                    catch (CloneNotSupportedException ex)
                    {
                        throw new ConfigurationException("No converter for " + type, ex);
                    }
                    converter.setConvertedClass(type);
                    converters.put(type, converter);
                    break;
                }
            }
        }
        return converter;
    }

    /**
     * The column of an attribute; a reference to a mapped class is &lt;attribute&gt;_&lt;key
     * attribute&gt;, as Condition builds it.
     */
    private String column(Attribute attribute) throws ConfigurationException
    {
        ObjectMapper ref = getObjectMapper(attribute.getFieldType());
        // Example: an attribute owner whose type is a mapped class with first key attribute id
        // maps to column owner_id; the attribute's own database field is not used in that case.
        return ref == null ? attribute.getDatabaseField() : attribute.getName() + "_" + ref.getPrimaryKeyAttributes().get(0).getName();
    }

    private String table(ObjectMapper om) throws ConfigurationException
    {
        // Without a schema the bare table name is used, e.g. device, else myschema.device.
        return om.getSchema() == null ? om.getTable() : om.getSchema() + "." + om.getTable();
    }

    /**
     * The mapper and its parents, the mapper first.
     */
    private List<ObjectMapper> chain(ObjectMapper om)
    {
        List<ObjectMapper> chain = new ArrayList<ObjectMapper>();
        // The list ends with the root mapper, so index 0 is the class's own table and the last
        // index the root table.
        for (; om != null; om = om.getParent())
        {
            chain.add(om);
        }
        return chain;
    }

    /**
     * Converts a value of the given type to its column value; a mapped object becomes its first
     * key value.
     */
    private Object toDatabase(Class<?> type, Object value) throws ConfigurationException
    {
        if (value == null)
        {
            return null;
        }
        // A reference is replaced by its first key value and converted recursively by that key's
        // type, so only single-column keys are written for references.
        ObjectMapper ref = getObjectMapper(type);
        if (ref != null)
        {
            Attribute pk = ref.getPrimaryKeyAttributes().get(0);
            return toDatabase(pk.getFieldType(), pk.getAccessor().getValue(value));
        }
        return converter(type).fromObject(value);
    }

    private Object fromDatabase(Class<?> type, Object value) throws ConfigurationException
    {
        // Null passes through without a converter lookup.
        return value == null ? null : converter(type).toObject(value);
    }

    // ------------------------------------------------------------------ store

    public void store(Object entity) throws PersistenceException
    {
        // Throws ConfigurationException for an unmapped class before anything is written.
        store(entity, mapper(entity.getClass()).getDefaultDepth());
    }

    /**
     * Inserts or updates the row of each table of the entity's class, after storing the objects it
     * references down to depth levels (0: own rows only).
     */
    public void store(Object entity, int depth) throws PersistenceException
    {
        // Identity-based so each object is stored at most once per call even if equal to another
        // or reached through a cycle.
        store(entity, depth, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
    }

    private void store(Object entity, int depth, Set<Object> stored) throws PersistenceException
    {
        ObjectMapper om = mapper(entity.getClass());
        // Checked before the visited test, so a read-only mapped object reached as a reference
        // within the depth also makes the store fail.
        if (om.isReadOnly())
        {
            throw new PersistenceException("Class is read only: " + om);
        }
        // An object already handled in this call, through a cycle or a shared reference, is not
        // stored again.
        if (!stored.add(entity))
        {
            return;
        }
        List<ObjectMapper> chain = chain(om);
        // Referenced objects are stored before this entity's rows so their rows exist when this
        // one refers to them; at depth 0 this loop does nothing, and referenceOnly attributes are
        // never stored through.
        for (int i = 0; depth > 0 && i < chain.size(); i++)
        {
            for (Attribute attribute : chain.get(i).getAttributes())
            {
                Object value = attribute.getAccessor().getValue(entity);
                if (value != null && !attribute.isReferenceOnly() && getObjectMapper(attribute.getFieldType()) != null)
                {
                    store(value, depth - 1, stored);
                }
            }
        }
        // Throws if no transaction is open; the wrapper is kept to record cache keys for rollback.
        ConnectionWrapper cw = currentTransaction();
        ObjectMapper root = om.getRootMapper();
        List<Object> pk = new ArrayList<Object>();
        // Existence is checked in the root table only, and the answer decides UPDATE or INSERT for
        // every table in the chain.
        String where = keyCondition(root, entity, pk, "");
        boolean exists;
        try (PreparedStatement stm = prepare("SELECT 1 FROM " + table(root) + " WHERE " + where, pk); ResultSet res = stm.executeQuery())
        {
            exists = res.next();
        }
        catch (SQLException ex)
        {
            throw new PersistenceException("Unable to store " + entity, ex);
        }
        // Before-listeners run before any column value is read, so changes they make to the entity
        // are written.
        EntityEvent evt = new EntityEvent(this, entity);
        for (EntityListener listener : entityListeners)
        {
            if (exists)
            {
                listener.beforeUpdate(evt);
            }
            else
            {
                listener.beforeInsert(evt);
            }
        }
        // the root table first, so that a child row can refer to its parent's
        for (int i = chain.size() - 1; i >= 0; i--)
        {
            ObjectMapper m = chain.get(i);
            List<Object> params = new ArrayList<Object>();
            StringBuilder columns = new StringBuilder();
            for (Attribute attribute : m.getAttributes())
            {
                // On update the key columns go into the WHERE clause instead of the SET list.
                if (exists && m.getPrimaryKeyAttributes().contains(attribute))
                {
                    continue;
                }
                // Example for attributes a and b: insert gives "a, b", update gives "a = ?, b =
                // ?".
                columns.append(columns.length() == 0 ? "" : ", ").append(column(attribute)).append(exists ? " = ?" : "");
                params.add(toDatabase(attribute.getFieldType(), attribute.getAccessor().getValue(entity)));
            }
            String sql;
            if (exists)
            {
                // A table whose only columns are key columns has nothing to update and is skipped.
                if (params.isEmpty())
                {
                    continue;
                }
                // keyCondition appends the key values after the SET values, matching the
                // placeholder order, e.g. params [a, b, id].
                sql = "UPDATE " + table(m) + " SET " + columns + " WHERE " + keyCondition(m, entity, params, "");
            }
            else
            {
                // One placeholder per value, e.g. three values give "?, ?, ?".
                sql = "INSERT INTO " + table(m) + " (" + columns + ") VALUES (" + "?, ".repeat(params.size() - 1) + "?)";
            }
            try (PreparedStatement stm = prepare(sql, params))
            {
                stm.executeUpdate();
            }
            catch (SQLException ex)
            {
                throw new PersistenceException("Unable to store " + entity, ex);
            }
        }
        if (om.isCacheable())
        {
            String key = cacheKey(om, getPrimaryKey(entity));
            synchronized (cache)
            {
                // Integer.MAX_VALUE marks the stored object as fully built, so cached() returns it
                // for any requested depth.
                cache.put(key, entity, Integer.MAX_VALUE);
            }
            // Recorded so rollbackTransaction can remove the entry again.
            cw.cacheKeys.add(key);
        }
        // After-listeners run once every table row has been written.
        for (EntityListener listener : entityListeners)
        {
            if (exists)
            {
                listener.afterUpdate(evt);
            }
            else
            {
                listener.afterInsert(evt);
            }
        }
    }

    /**
     * "pk1 = ? AND pk2 = ?" on the key columns of the mapper, adding the entity's key values.
     */
    private String keyCondition(ObjectMapper om, Object entity, List<Object> params, String alias) throws ConfigurationException
    {
        StringBuilder sql = new StringBuilder();
        for (Attribute pk : om.getPrimaryKeyAttributes())
        {
            // The alias is a prefix such as "__0."; store passes "" so the columns stay bare.
            sql.append(sql.length() == 0 ? "" : " AND ").append(alias).append(column(pk)).append(" = ?");
            params.add(toDatabase(pk.getFieldType(), pk.getAccessor().getValue(entity)));
        }
        return sql.toString();
    }

    private PreparedStatement prepare(String sql, List<Object> params) throws SQLException, PersistenceException
    {
        // The adapter may rewrite the SQL; values are bound 1-based in list order, and the caller
        // closes the statement.
        sql = adapter().adjustSQL(sql);
        LOG.debug(sql + " " + params);
        PreparedStatement stm = getConnection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++)
        {
            stm.setObject(i + 1, params.get(i));
        }
        return stm;
    }

    // ------------------------------------------------------------------ queries

    /**
     * Rows of the condition's class: its table as __0, parent tables as __1.. joined on the key,
     * path tables joined on their references, the condition tree, order, limit and distinct.
     */
    public <T> List<T> getByComplexCondition(ComplexCondition<T> cc) throws PersistenceException
    {
        ObjectMapper om = mapper(cc.getReturnClass());
        // Only the condition tree adds placeholders, and the join clauses built here carry none,
        // so building params first keeps them in statement order.
        List<Object> params = new ArrayList<Object>();
        List<String> where = new ArrayList<String>();
        String conditions = conditions(cc.getConditions(), params);
        StringBuilder from = new StringBuilder();
        Set<String> joined = new HashSet<String>();
        for (List<ComplexCondition<T>.PathElement> elements : cc.getPathElements())
        {
            // Starts at 1 because each step joins element i to element i - 1; the joined set keeps
            // a path prefix shared by several paths from being joined twice.
            for (int i = 1; i < elements.size(); i++)
            {
                ComplexCondition<T>.PathElement pe = elements.get(i);
                if (joined.add(pe.getTableAlias()))
                {
                    ObjectMapper target = mapper(pe.getAttribute().getType());
                    // Joins the previous alias's reference column to the first key column of the
                    // referenced table, e.g. __0.owner_id = p1.id.
                    from.append(", ").append(table(target)).append(" ").append(pe.getTableAlias());
                    where.add(elements.get(i - 1).getTableAlias() + "." + column(pe.getAttribute()) + " = " + pe.getTableAlias() + "." + column(target.getPrimaryKeyAttributes().get(0)));
                }
            }
        }
        if (conditions.length() > 0)
        {
            where.add("(" + conditions + ")");
        }
        String orderBy = null;
        if (cc.getOrderAttribute() != null)
        {
            // The alias is the chain index of the mapper owning the attribute, e.g. an attribute
            // of the parent mapper at index 1 gives "__1.name DESC".
            orderBy = "__" + chain(om).indexOf(om.getMapper(cc.getOrderAttribute())) + "." + column(cc.getOrderAttribute())
                    + (cc.getOrderType() == ComplexCondition.OrderType.DECENDING ? " DESC" : " ASC");
        }
        return select(om, from.toString(), String.join(" AND ", where), params, orderBy, cc.getLimit(), cc.isDistinct(), cc.getDepth());
    }

    /**
     * Each condition's SQL and the nested groups, joined by the group's operator; the values are
     * added to params in the same order.
     */
    private String conditions(ConditionGroup group, List<Object> params) throws ConfigurationException
    {
        List<String> parts = new ArrayList<String>();
        for (Condition condition : group.getConditions())
        {
            parts.add(condition.getSQL());
            if (condition.getOperator().isValueUsed())
            {
                // A list value adds one parameter per element, e.g. three values for three
                // placeholders; a single value is wrapped as a one-element list.
                List<?> values = condition.getValue() instanceof List ? (List<?>) condition.getValue() : Collections.singletonList(condition.getValue());
                for (Object value : values)
                {
                    // Each value is converted by its runtime class, then by the operator;
                    // ignore-case conditions get their string values lower-cased after that.
                    value = condition.getOperator().convertValue(value == null ? null : toDatabase(value.getClass(), value));
                    params.add(condition.isIgnoreCase() && value instanceof String ? ((String) value).toLowerCase() : value);
                }
            }
        }
        for (ConditionGroup sub : group.getConditionGroups())
        {
            String sql = conditions(sub, params);
            // Groups that produce no SQL are dropped rather than adding empty parentheses.
            if (sql.length() > 0)
            {
                parts.add("(" + sql + ")");
            }
        }
        // Example with AND and one OR subgroup: "a = ? AND (b = ? OR c = ?)".
        return String.join(" " + group.getOperator() + " ", parts);
    }

    /**
     * Rows of the class with a plain SQL condition and order on its columns; limit 0 means all.
     */
    public <T> List<T> getByConditionAsList(Class<T> type, String sqlWhere, String orderBy, int limit, int depth) throws PersistenceException
    {
        // No parameters are bound, so sqlWhere carries its values inline and refers to the class's
        // own table as __0.
        return select(mapper(type), "", sqlWhere, new ArrayList<Object>(), orderBy, limit, false, depth);
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> select(ObjectMapper om, String from, String where, List<Object> params, String orderBy, int limit, boolean distinct, int depth) throws PersistenceException
    {
        List<ObjectMapper> chain = chain(om);
        List<Attribute> selected = new ArrayList<Attribute>();
        StringBuilder sql = new StringBuilder(distinct ? "SELECT DISTINCT " : "SELECT ");
        StringBuilder tables = new StringBuilder();
        List<String> joins = new ArrayList<String>();
        // Selects every attribute of every mapper in the chain as __i.column, the selected list
        // keeping the same order as the result columns.
        for (int i = 0; i < chain.size(); i++)
        {
            ObjectMapper m = chain.get(i);
            for (Attribute attribute : m.getAttributes())
            {
                sql.append(selected.isEmpty() ? "" : ", ").append("__").append(i).append(".").append(column(attribute));
                selected.add(attribute);
            }
            tables.append(i == 0 ? "" : ", ").append(table(m)).append(" __").append(i);
            // Each parent table is joined to __0 on the columns of om's key attributes, e.g.
            // "__0.id = __1.id".
            for (int k = 0; i > 0 && k < om.getPrimaryKeyAttributes().size(); k++)
            {
                String pk = column(om.getPrimaryKeyAttributes().get(k));
                joins.add("__0." + pk + " = __" + i + "." + pk);
            }
        }
        if (where != null && where.length() > 0)
        {
            joins.add(where);
        }
        // The extra tables are appended directly, so callers pass them starting with ", ".
        sql.append(" FROM ").append(tables).append(from);
        if (!joins.isEmpty())
        {
            sql.append(" WHERE ").append(String.join(" AND ", joins));
        }
        if (orderBy != null && orderBy.length() > 0)
        {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit > 0)
        {
            sql.append(" LIMIT ").append(limit);
        }
        // All rows are read before rebuilding, so the result set is closed before rebuild runs
        // further queries on the same connection.
        List<Object[]> rows = new ArrayList<Object[]>();
        try (PreparedStatement stm = prepare(sql.toString(), params); ResultSet res = stm.executeQuery())
        {
            while (res.next())
            {
                Object[] row = new Object[selected.size()];
                for (int i = 0; i < row.length; i++)
                {
                    Class<?> type = selected.get(i).getFieldType();
                    // A primitive type is widened to its wrapper, e.g. int to Integer; numbers and
                    // booleans are fetched as that class, other columns as the driver returns
                    // them.
                    Class<?> boxed = type.isPrimitive() ? MethodType.methodType(type).wrap().returnType() : type;
                    row[i] = Number.class.isAssignableFrom(boxed) || boxed == Boolean.class ? res.getObject(i + 1, boxed) : res.getObject(i + 1);
                }
                rows.add(row);
            }
        }
        catch (SQLException ex)
        {
            throw new PersistenceException("Query failed: " + sql, ex);
        }
        List<T> result = new ArrayList<T>();
        for (Object[] row : rows)
        {
            result.add((T) rebuild(om, selected, row, depth));
        }
        return result;
    }

    /**
     * The cached object of the key if it was built to at least this depth, else null.
     */
    private Object cached(ObjectMapper om, String key, int depth)
    {
        if (!om.isCacheable())
        {
            return null;
        }
        synchronized (cache)
        {
            PersistenceObjectCache.CachedObject cached = cache.get(key);
            Object entity = cached == null ? null : cached.getObject();
            // A cached object built to less than the requested depth counts as a miss.
            return entity != null && cached.getDepth() >= depth ? entity : null;
        }
    }

    /**
     * The cached object when it was built to at least this depth, else the object filled from the
     * row; references are loaded while depth &gt; 0, else left null.
     */
    private Object rebuild(ObjectMapper om, List<Attribute> selected, Object[] row, int depth) throws PersistenceException
    {
        List<Attribute> pks = om.getPrimaryKeyAttributes();
        Object[] pk = new Object[pks.size()];
        for (int i = 0; i < pk.length; i++)
        {
            // The key is read from the row at the position of each key attribute in the selected
            // list and converted to the field type.
            pk[i] = fromDatabase(pks.get(i).getFieldType(), row[selected.indexOf(pks.get(i))]);
        }
        String key = cacheKey(om, pk);
        Object entity = cached(om, key, depth);
        if (entity != null)
        {
            // A sufficient cache hit is returned without refilling and without firing rebuild
            // events.
            return entity;
        }
        synchronized (cache)
        {
            // An object cached at a lower depth is reused and refilled, so callers holding it see
            // the new values.
            PersistenceObjectCache.CachedObject cached = om.isCacheable() ? cache.get(key) : null;
            entity = cached == null ? null : cached.getObject();
        }
        try
        {
            if (entity == null)
            {
                Constructor<?> constructor = om.getMappedClass().getDeclaredConstructor();
                // Allows a private no-argument constructor.
                constructor.setAccessible(true);
                entity = constructor.newInstance();
            }
        }
        catch (ReflectiveOperationException ex)
        {
            throw new PersistenceException("Unable to create " + om, ex);
        }
        EntityEvent evt = new EntityEvent(this, entity);
        for (EntityListener listener : entityListeners)
        {
            listener.beforeRebuild(evt);
        }
        if (om.isCacheable())
        {
            synchronized (cache)
            {
                // Cached before its fields are filled, so a reference cycle leading back to this
                // key finds this object at the lower depth instead of building another.
                cache.put(key, entity, depth);
            }
        }
        for (int i = 0; i < row.length; i++)
        {
            Attribute attribute = selected.get(i);
            ObjectMapper ref = getObjectMapper(attribute.getFieldType());
            Object value = null;
            if (ref == null)
            {
                value = fromDatabase(attribute.getFieldType(), row[i]);
            }
            else if (row[i] != null && depth > 0)
            {
                Attribute refPk = ref.getPrimaryKeyAttributes().get(0);
                // Tries the cache first with one level less, using the first key only.
                value = cached(ref, cacheKey(ref, new Object[] { fromDatabase(refPk.getFieldType(), row[i]) }), depth - 1);
                if (value == null)
                {
                    // Otherwise queries the referenced class by its first key column with the raw
                    // column value, one level less deep; no matching row leaves the reference
                    // null.
                    List<Object> refs = select(ref, "", "__0." + column(refPk) + " = ?", new ArrayList<Object>(Collections.singletonList(row[i])), null, 0, false, depth - 1);
                    value = refs.isEmpty() ? null : refs.get(0);
                }
            }
            attribute.getAccessor().setValue(entity, value);
        }
        for (EntityListener listener : entityListeners)
        {
            listener.afterRebuild(evt);
        }
        return entity;
    }
}
