/*
 * Exercises the entity manager against an in-memory H2 database named after each test method.
 * setUp creates the tables through the manager inside a transaction and then clears the shared
 * event list, so each test starts with empty tables and no recorded events. The nested static
 * classes are the mapped entities, plus an accessor that maps a Label field to its text and an
 * adapter that records hooks and the first word of each SQL statement into the static events list.
 * Helpers build a manager with an empty cache, read committed values on a separate connection, and
 * replay the service's range and find-or-create queries.
 */
package de.bramezo.opa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.bramezo.opa.ComplexCondition.OrderType;
import de.bramezo.opa.accessors.FieldAccessor;
import de.bramezo.util.GUID;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * The ORM on an in-memory H2 database, with the entities below and mapping.xml.
 */
public class EntityManagerTest
{
    /**
     * The id is generated when the object is constructed, so a new Device has a key before it is
     * ever stored; the registry test reads it through getPrimaryKey and getCacheKey.
     */
    public static class Device
    {
        GUID id = new GUID();
        String manufacturer;
        String model;
        String serialnumber;

        Device()
        {
        }

        Device(String manufacturer, String model, String serialnumber)
        {
            this.manufacturer = manufacturer;
            this.model = model;
            this.serialnumber = serialnumber;
        }
    }

    enum Status
    {
        On, Off
    }

    /**
     * Its device reference is written only when the store depth reaches it and filled only when
     * the query depth does, as the tests below assert.
     */
    public static class Sample
    {
        GUID id = new GUID();
        Date creationTime;
        Device device;
        Status status;
        double power;

        private Sample()
        {
        }

        Sample(long minute, Device device, double power, Status status)
        {
            // Minutes are offsets from T0: minute 3 gives T0 + 180000 ms.
            this.creationTime = new Date(T0 + minute * 60000);
            this.device = device;
            this.power = power;
            this.status = status;
        }
    }

    public static class Item
    {
        GUID id = new GUID();
        String label;
    }

    /**
     * Stored in two tables: setUp gives Part an id that references Item, and the parent table test
     * finds label in Item and kind, name and amount in Part.
     */
    public static class Part extends Item
    {
        Class<?> kind;
        /**
         * Created up front because LabelAccessor.setValue writes into the existing Label and never
         * creates one.
         */
        Label name = new Label();
        int amount;
    }

    public static class Label
    {
        String text;
    }

    /**
     * Maps a Label field to a single column by reading and writing the Label's text instead of the
     * Label itself.
     */
    public static class LabelAccessor extends FieldAccessor
    {
        private Class<?> type;

        @Override
        public void init(Class<?> clazz, String fieldName, Map<String, String> params)
        {
            super.init(clazz, fieldName, params);
            // The mapping must supply a basetype parameter, or this line throws; any value other
            // than java.lang.String leaves the reported type null.
            type = params.get("basetype").equals("java.lang.String") ? String.class : null;
        }

        @Override
        public Class<?> getType()
        {
            return type;
        }

        @Override
        public Object getValue(Object object)
        {
            // Returns the text, not the Label, so the field itself must be non-null here.
            return ((Label) super.getValue(object)).text;
        }

        /**
         * Fetches the Label through the parent accessor and sets its text in place, so the object
         * held in the field stays the same one.
         */
        @Override
        public void setValue(Object object, Object value)
        {
            ((Label) super.getValue(object)).text = (String) value;
        }
    }

    /**
     * Storing it is expected to fail with a read only message in the registry test.
     */
    public static class Fixed
    {
        int id;
    }

    public static class Tree
    {
        GUID id = new GUID();
        Branch twig;
        Loose loose;
        /**
         * Private with a getter and setter pair, unlike the package-private fields of the other
         * entities.
         */
        private boolean leaf;

        public boolean isLeaf()
        {
            return leaf;
        }

        public void setLeaf(boolean leaf)
        {
            this.leaf = leaf;
        }
    }

    public static class Branch extends Tree
    {
        int size;
    }

    /**
     * Mapped without a key attribute: its mapper cannot be set up.
     */
    public static class Loose
    {
        String text;
    }

    /**
     * The test never creates this adapter itself, so every hook it sees is recorded in the static
     * events list.
     */
    public static class RecordingAdapter extends DefaultDatabaseAdapter
    {
        @Override
        public String adjustSQL(String sql)
        {
            // Records only the first word of each statement, for example sql:SELECT. A statement
            // without a space makes substring throw, so every SQL passed here must contain one.
            events.add("sql:" + sql.substring(0, sql.indexOf(' ')));
            return sql;
        }

        @Override
        public void connectionCreated(EntityManager.ConnectionWrapper cw)
        {
            events.add("connectionCreated");
        }

        @Override
        public void transactionStarted(EntityManager.ConnectionWrapper cw)
        {
            events.add("transactionStarted");
        }

        @Override
        public void transactionClosed(EntityManager.ConnectionWrapper cw)
        {
            events.add("transactionClosed");
        }
    }

    /**
     * Base of all sample times, so range bounds given in minutes line up with Sample's minute
     * argument.
     */
    static final long T0 = 1700000000000L;
    /**
     * Static so that the adapter can reach it. Copy-on-write so that the second thread in the
     * nesting test can add entries while the main thread reads the list.
     */
    static final List<String> events = new CopyOnWriteArrayList<String>();

    @Rule
    public TestName testName = new TestName();
    private String url;
    private EntityManager em;

    @Before
    public void setUp() throws Exception
    {
        // The method name gives each test a separate in-memory database, so tables and rows never
        // leak between tests.
        url = "jdbc:h2:mem:" + testName.getMethodName();
        em = manager();
        // The tables are created on the manager's own transaction connection, and closing the
        // transaction commits them before any test body runs.
        em.startTransaction();
        Statement stm = em.getConnection().createStatement();
        stm.execute("CREATE TABLE Device (id VARCHAR(36) PRIMARY KEY, manufacturer VARCHAR(50), model VARCHAR(50), serialnumber VARCHAR(50))");
        stm.execute("CREATE TABLE Sample (id VARCHAR(36) PRIMARY KEY, creationTime TIMESTAMP, device_id VARCHAR(36) REFERENCES Device(id), status VARCHAR(10), power DOUBLE)");
        stm.execute("CREATE TABLE Item (id VARCHAR(36) PRIMARY KEY, label VARCHAR(50))");
        stm.execute("CREATE TABLE Part (id VARCHAR(36) PRIMARY KEY REFERENCES Item(id), kind VARCHAR(200), name VARCHAR(50), amount INT)");
        stm.execute("CREATE TABLE Fixed (id INT PRIMARY KEY)");
        em.closeTransaction();
        // Drops the hook events that setUp itself produced, including the connection creation, so
        // assertions see only the test's own events.
        events.clear();
    }

    /**
     * A manager on this test's database that has cached nothing yet.
     */
    private EntityManager manager() throws Exception
    {
        // Uses the name entitymanager, which the registry test looks up with getInstance; each
        // call returns a new manager whose cache is still empty.
        EntityManager manager = new EntityManager("entitymanager");
        manager.loadConfiguration(getClass().getResource("mapping.xml"));
        manager.setDbUrl(url);
        return manager;
    }

    /**
     * The first column of the first row, read on a connection of its own (committed data only).
     */
    private Object value(String sql) throws Exception
    {
        // Opens its own connection as sa with an empty password, so it sees only committed rows;
        // the tests use it to tell committed rows from pending ones.
        try (Connection con = DriverManager.getConnection(url, "sa", ""); ResultSet res = con.createStatement().executeQuery(sql))
        {
            res.next();
            return res.getObject(1);
        }
    }

    /**
     * As SolarServiceImpl queries a time range: ordered by creationTime, bounds inclusive.
     */
    private List<Sample> range(EntityManager manager, Long from, Long to, OrderType order, int limit) throws Exception
    {
        // A limit of 0 returns every match: the query from 1 to 3 with limit 0 returns three rows.
        ComplexCondition<Sample> ccon = new ComplexCondition<Sample>(manager, Sample.class);
        ccon.setOrderBy(manager.getObjectMapper(Sample.class).getAttribute("creationTime"), order);
        ccon.setLimit(limit);
        ConditionGroup group = new ConditionGroup(ConditionGroup.Operator.AND);
        // A null bound is left out of the AND group. With from 1 and to 3 the bounds are T0 +
        // 60000 and T0 + 180000, so minutes 1 to 3 are included.
        if (from != null)
        {
            group.addCondition(new Condition(null, "creationTime", Operator.GREATER_EQUAL, new Date(T0 + from * 60000)));
        }
        if (to != null)
        {
            group.addCondition(new Condition(null, "creationTime", Operator.LOWER_EQUAL, new Date(T0 + to * 60000)));
        }
        ccon.setConditions(group);
        return manager.getByComplexCondition(ccon);
    }

    /**
     * As SolarServiceImpl finds or creates a device: equality on the fields, store when none.
     */
    private Device getOrCreate(Device template) throws Exception
    {
        // The query and the store share one transaction, so a miss is stored and committed before
        // the next call searches again.
        em.startTransaction();
        ComplexCondition<Device> ccon = new ComplexCondition<Device>(em, Device.class);
        ConditionGroup group = new ConditionGroup(ConditionGroup.Operator.AND);
        group.addCondition(new Condition(null, "manufacturer", Operator.EQUALS, template.manufacturer));
        group.addCondition(new Condition(null, "model", Operator.EQUALS, template.model));
        group.addCondition(new Condition(null, "serialnumber", Operator.EQUALS, template.serialnumber));
        ccon.setConditions(group);
        List<Device> list = em.getByComplexCondition(ccon);
        if (list.isEmpty())
        {
            em.store(template);
        }
        em.closeTransaction();
        // On a miss the template itself is stored and returned; on a hit the first match is
        // returned and the template is dropped, so equal fields always yield the same id.
        return list.isEmpty() ? template : list.get(0);
    }

    /**
     * Reduces samples to their power values, so that filtering and order can be compared as one
     * list.
     */
    private static List<Double> powers(List<Sample> samples)
    {
        List<Double> powers = new ArrayList<Double>();
        for (Sample sample : samples)
        {
            powers.add(sample.power);
        }
        return powers;
    }

    @Test
    public void storesSamplesAndQueriesTimeRanges() throws Exception
    {
        Device device = new Device("ACME", "M1", "S1");
        em.startTransaction();
        // Minutes 0 to 4 give powers 0, 1.5, 3, 4.5 and 6, and statuses On, Off, On, Off, On. The
        // unlimited depth also stores the shared device, which gets a single row.
        for (int i = 0; i < 5; i++)
        {
            em.store(new Sample(i, device, i * 1.5, Status.values()[i % 2]), Integer.MAX_VALUE);
        }
        em.closeTransaction();
        assertEquals(1L, value("SELECT COUNT(*) FROM Device"));
        assertEquals(5L, value("SELECT COUNT(*) FROM Sample WHERE device_id = '" + device.id + "'"));

        // This manager's cache is empty, so it has to rebuild every sample from its row.
        EntityManager fresh = manager();
        fresh.startTransaction();
        // Minutes 1 to 3 yield 1.5, 3.0 and 4.5; minute 1 is odd, so its status is Off.
        List<Sample> list = range(fresh, 1L, 3L, OrderType.ASCENDING, 0);
        assertEquals(Arrays.asList(1.5, 3.0, 4.5), powers(list));
        assertEquals(T0 + 60000, list.get(0).creationTime.getTime());
        assertEquals(Status.Off, list.get(0).status);
        // The default depth does not follow the device reference.
        assertNull(list.get(0).device);
        // From minute 1 ascending with limit 1 gives the earliest value, 1.5; up to minute 3
        // descending with limit 1 gives the latest in range, 4.5.
        assertEquals(Arrays.asList(1.5), powers(range(fresh, 1L, null, OrderType.ASCENDING, 1)));
        assertEquals(Arrays.asList(4.5), powers(range(fresh, null, 3L, OrderType.DECENDING, 1)));

        ComplexCondition<Sample> deep = new ComplexCondition<Sample>(fresh, Sample.class);
        // Depth 1 loads each sample's device as well.
        deep.setDepth(1);
        List<Sample> all = fresh.getByComplexCondition(deep);
        fresh.closeTransaction();
        assertEquals(5, all.size());
        // The cached instance comes back rather than a copy, so the earlier list entry is the same
        // object.
        assertTrue(all.contains(list.get(0)));
        // the sample rebuilt before without its device is filled again
        assertEquals(device.id, list.get(0).device.id);
        assertEquals("ACME", list.get(0).device.manufacturer);
        // The first and last samples share one Device object.
        assertSame(all.get(0).device, all.get(4).device);
    }

    @Test
    public void findsOrCreatesAndUpdates() throws Exception
    {
        // Two templates with equal fields give one row; a different serial number gives a second
        // row.
        Device first = getOrCreate(new Device("ACME", "M1", "S1"));
        Device again = getOrCreate(new Device("ACME", "M1", "S1"));
        Device other = getOrCreate(new Device("ACME", "M1", "S2"));
        assertEquals(first.id, again.id);
        assertNotEquals(first.id, other.id);
        assertEquals(2L, value("SELECT COUNT(*) FROM Device"));

        first.model = "M2";
        em.startTransaction();
        // The key already has a row, so this store updates it, and the count stays at 2.
        em.store(first);
        em.closeTransaction();
        assertEquals(2L, value("SELECT COUNT(*) FROM Device"));
        assertEquals("M2", value("SELECT model FROM Device WHERE id = '" + first.id + "'"));

        // depth 0 stores the sample's own row only
        first.model = "M3";
        em.startTransaction();
        em.store(new Sample(0, first, 1.0, Status.On), 0);
        em.closeTransaction();
        // The M3 change on first stays in memory only, and the database keeps M2.
        assertEquals("M2", value("SELECT model FROM Device WHERE id = '" + first.id + "'"));
    }

    @Test
    public void callsListenersAndAdapterHooks() throws Exception
    {
        // One proxy serves both listener interfaces. Each callback checks that its event source is
        // em and records the method name among the adapter's entries.
        Object recorder = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EntityListener.class, PersistenceListener.class }, (proxy, method, args) ->
        {
            assertSame(em, ((java.util.EventObject) args[0]).getSource());
            events.add(method.getName());
            return null;
        });
        em.addEntityListener((EntityListener) recorder);
        em.addPersistenceListener((PersistenceListener) recorder);
        Device device = new Device("ACME", "M1", "S1");
        em.startTransaction();
        // The first store finds no row (SELECT) and inserts; the second finds the row and updates.
        // Each write sits between its before and after callbacks.
        em.store(device);
        em.store(device);
        em.closeTransaction();
        // Evicting the device forces the next query to rebuild a new object, hence beforeRebuild,
        // afterRebuild and assertNotSame.
        em.removeFromCache(Device.class, device.id);
        em.startTransaction();
        assertNotSame(device, em.getByConditionAsList(Device.class, null, null, 0, 0).get(0));
        em.rollbackTransaction();
        // On commit the order is transactionBeforeCommit, then the adapter's transactionClosed,
        // then transactionAfterCommit; on rollback it is transactionClosed, then
        // transactionRollback. No connectionCreated appears here, because em's connection was
        // created during setUp.
        assertEquals(Arrays.asList("transactionStarted", "transactionStart",
                "sql:SELECT", "beforeInsert", "sql:INSERT", "afterInsert",
                "sql:SELECT", "beforeUpdate", "sql:UPDATE", "afterUpdate",
                "transactionBeforeCommit", "transactionClosed", "transactionAfterCommit",
                "transactionStarted", "transactionStart", "sql:SELECT", "beforeRebuild", "afterRebuild",
                "transactionClosed", "transactionRollback"), events);

        // a new manager opens a connection of its own
        EntityManager fresh = manager();
        fresh.startTransaction();
        fresh.closeTransaction();
        assertTrue(events.contains("connectionCreated"));
    }

    @Test
    public void nestsTransactionsPerThreadAndRollsBack() throws Exception
    {
        Device device = new Device("ACME", "M1", "S1");
        // Two starts on one thread nest: the inner close neither commits nor swaps the connection,
        // so the committed count is still 0.
        em.startTransaction();
        em.startTransaction();
        Connection con = em.getConnection();
        em.store(device);
        em.closeTransaction();
        assertSame(con, em.getConnection());
        assertEquals(0L, value("SELECT COUNT(*) FROM Device"));

        // The other thread gets its own connection and transaction, and its close commits at once
        // while the main thread's outer level is still open.
        FutureTask<Connection> other = new FutureTask<Connection>(() ->
        {
            em.startTransaction();
            em.store(new Device("Other", "M1", "S1"));
            Connection c = em.getConnection();
            em.closeTransaction();
            return c;
        });
        new Thread(other).start();
        assertNotSame(con, other.get());
        assertEquals(1L, value("SELECT COUNT(*) FROM Device"));
        // Closing the outer level commits the main thread's device, which brings the count to 2.
        em.closeTransaction();
        assertEquals(2L, value("SELECT COUNT(*) FROM Device"));

        device.model = "changed";
        em.startTransaction();
        em.startTransaction();
        em.store(device);
        // A rollback at the inner level ends both levels, so the close that follows throws
        // PersistenceException.
        em.rollbackTransaction();
        try
        {
            em.closeTransaction();
            fail("the rollback ended both levels");
        }
        catch (PersistenceException expected)
        {
        }
        // A rollback with no open transaction is expected to pass without an exception.
        em.rollbackTransaction();
        assertEquals("M1", value("SELECT model FROM Device WHERE id = '" + device.id + "'"));
        // the rolled back object has left the cache: the query rebuilds the row
        em.startTransaction();
        // The in-memory object still says changed, so the M1 returned here has to come from the
        // row.
        assertEquals("M1", em.getByConditionAsList(Device.class, "id = '" + device.id + "'", null, 0, 0).get(0).model);
        em.closeTransaction();
    }

    @Test
    public void storesParentTablesClassesAndAccessorOverrides() throws Exception
    {
        Part part = new Part();
        part.label = "L";
        part.kind = Integer.class;
        part.name.text = "n1";
        part.amount = 3;
        Item item = new Item();
        item.label = "M";
        em.startTransaction();
        // The Part gets an Item row and a Part row with the same id; the plain Item gets an Item
        // row.
        em.store(part);
        em.store(item);
        em.closeTransaction();
        // kind is written as the class name, and name as the Label's text.
        assertEquals(1L, value("SELECT COUNT(*) FROM Item i, Part p WHERE i.id = p.id AND i.label = 'L' AND p.kind = 'java.lang.Integer' AND p.name = 'n1'"));

        EntityManager fresh = manager();
        fresh.startTransaction();
        ComplexCondition<Part> ccon = new ComplexCondition<Part>(fresh, Part.class);
        // amount greater than 2 matches the part's 3, and the plain Item is not a Part, so it
        // never comes back.
        ccon.addCondition(new Condition(null, "amount", Operator.GREATER, 2));
        // label belongs to the parent Item table, so this ordering reaches into that table.
        ccon.setOrderBy(fresh.getObjectMapper(Part.class).getAttribute("label"));
        List<Part> parts = fresh.getByComplexCondition(ccon);
        fresh.closeTransaction();
        assertEquals(1, parts.size());
        Part read = parts.get(0);
        assertEquals(part.id, read.id);
        assertEquals("L", read.label);
        // The stored name is turned back into the same Class object.
        assertEquals(Integer.class, read.kind);
        assertEquals("n1", read.name.text);
        assertEquals(3, read.amount);
    }

    @Test
    public void queriesPathsGroupsListsAndRawConditions() throws Exception
    {
        Device acme = new Device("ACME", "Model-1", "S1");
        em.startTransaction();
        // Depth 1 also stores each sample's device, so the device conditions below can reach
        // Device rows. All the queries run in this open transaction and see these uncommitted
        // rows.
        em.store(new Sample(0, acme, 1.0, Status.On), 1);
        em.store(new Sample(1, acme, 2.0, Status.Off), 1);
        em.store(new Sample(2, acme, 7.0, Status.Off), 1);
        em.store(new Sample(3, new Device("Other", "Model-2", "S2"), 9.0, Status.On), 1);

        ComplexCondition<Sample> ccon = new ComplexCondition<Sample>(em, Sample.class);
        ccon.setPaths("device");
        ConditionGroup all = new ConditionGroup();
        // Case is ignored, so AcMe matches ACME but not Other.
        Condition maker = new Condition("device", "manufacturer", Operator.EQUALS, "AcMe");
        maker.setIgnoreCase(true);
        all.addCondition(maker);
        // Among ACME's samples, 1.0 is On and 7.0 exceeds 5, while 2.0 fails both conditions;
        // ordering by power gives 1.0 then 7.0.
        ConditionGroup any = new ConditionGroup(ConditionGroup.Operator.OR);
        any.addCondition(new Condition(null, "status", Operator.IN, Arrays.asList(Status.On)));
        any.addCondition(new Condition(null, "power", Operator.GREATER, 5.0));
        all.addGroup(any);
        ccon.setConditions(all);
        ccon.setOrderBy(em.getObjectMapper(Sample.class).getAttribute("power"));
        assertEquals(Arrays.asList(1.0, 7.0), powers(em.getByComplexCondition(ccon)));

        ccon = new ComplexCondition<Sample>(em, Sample.class);
        ccon.setPaths("device");
        // All three ACME samples pass both the device equality and the check that Model-1 contains
        // del-, and distinct keeps the result at 3 rows.
        ccon.addCondition(new Condition(null, "device", Operator.EQUALS, acme));
        ccon.addCondition(new Condition("device", "model", Operator.CONTAINS, "del-"));
        ccon.setDistinct(true);
        assertEquals(3, em.getByComplexCondition(ccon).size());

        // Raw SQL for the condition and the order: 9.0, 7.0 and 2.0 exceed 1, and the limit of 2
        // keeps the two largest.
        assertEquals(Arrays.asList(9.0, 7.0), powers(em.getByConditionAsList(Sample.class, "power > 1", "power DESC", 2, 0)));
        em.closeTransaction();
    }

    @Test
    public void keepsTheNewerObjectOfAKeyInTheCache() throws Exception
    {
        // Two distinct objects share one key and differ in model.
        Device device = new Device("ACME", "M1", "S1");
        Device newer = new Device("ACME", "M2", "S1");
        newer.id = device.id;
        em.startTransaction();
        em.store(device);
        em.closeTransaction();
        WeakReference<Device> first = new WeakReference<Device>(device);
        device = null;
        // Runs up to 100 rounds of gc, sleeping 10 ms each, and stops once the first object has
        // been collected.
        for (int i = 0; i < 100 && first.get() != null; i++)
        {
            System.gc();
            Thread.sleep(10);
        }
        // the reference of the collected first object reaches the cache's queue
        Thread.sleep(100);
        em.startTransaction();
        // With the stale entry gone, the newer object is cached under the key, and the query
        // returns it instead of a rebuilt copy.
        em.store(newer);
        assertSame(newer, em.getByConditionAsList(Device.class, null, null, 0, 0).get(0));
        em.closeTransaction();
    }

    @Test
    public void setsUpMappersOnceAndReportsPathsItCannotResolve() throws Exception
    {
        // Branch first: the mappedBy of its parent Tree leads back to Branch while it is set up
        assertEquals(2, em.getObjectMapper(Branch.class).getAttributes().size());
        assertEquals(1, em.getObjectMapper(Branch.class).getPrimaryKeyAttributes().size());
        // leaf is read through its getter isLeaf
        Tree tree = new Tree();
        tree.setLeaf(true);
        assertEquals(true, em.getObjectMapper(Tree.class).getAttribute("leaf").getAccessor().getValue(tree));

        ComplexCondition<Tree> ccon = new ComplexCondition<Tree>(em, Tree.class);
        ccon.setPaths("loose");
        try
        {
            // Resolving the path loose needs the mapper of Loose, which has no key, so the query
            // fails with ConfigurationException.
            em.getByComplexCondition(ccon);
            fail("the mapper of Loose has no key");
        }
        catch (ConfigurationException expected)
        {
        }
    }

    @Test
    public void keepsTheRulesOfRegistrySettingsAndMapping() throws Exception
    {
        // The name given in manager() makes em findable by name and also the default manager; an
        // unknown name yields null.
        assertSame(em, EntityManager.getInstance("entitymanager"));
        assertSame(em, EntityManager.getDefaultEntityManager());
        assertNull(EntityManager.getInstance("none"));

        // setDbPassword returns the form it keeps, which differs from the plain text; passing that
        // form back returns it unchanged.
        String stored = em.setDbPassword("file user");
        assertNotEquals("file user", stored);
        assertEquals(stored, em.setDbPassword(stored));
        em.setDbPassword("");
        try
        {
            // An unknown driver class surfaces as ClassNotFoundException, and a missing mapping
            // file as ConfigurationException.
            em.setDbDriver("no.such.Driver");
            fail();
        }
        catch (ClassNotFoundException expected)
        {
        }
        try
        {
            em.loadConfiguration(new URL("file:/no/such/mapping.xml"));
            fail();
        }
        catch (ConfigurationException expected)
        {
        }

        // An unmapped class has no mapper and yields null rather than an exception.
        assertNull(em.getObjectMapper(String.class));
        Device device = new Device();
        // The key is the generated GUID, and the cache key is the class name, a colon, then the
        // GUID string.
        assertEquals(device.id, em.getPrimaryKey(device)[0]);
        assertEquals(Device.class.getName() + ":" + device.id, em.getCacheKey(Device.class, device.id));
        try
        {
            // Without startTransaction there is no connection to hand out.
            em.getConnection();
            fail("no transaction is open");
        }
        catch (PersistenceException expected)
        {
        }
        em.startTransaction();
        try
        {
            // String has no mapper, so storing one is a configuration error; Fixed has a mapper,
            // yet storing it fails with a read only message.
            em.store("text");
            fail();
        }
        catch (ConfigurationException expected)
        {
        }
        try
        {
            em.store(new Fixed());
            fail();
        }
        catch (PersistenceException expected)
        {
            assertTrue(expected.getMessage().contains("read only"));
        }
        em.rollbackTransaction();

        // without a set adapter an H2 database gets H2DBAdapter, which sets the write delay
        EntityManager plain = new EntityManager("plain");
        plain.setDbUrl(url);
        plain.setDbUsername("sa");
        plain.startTransaction();
        ResultSet res = plain.getConnection().createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SETTINGS WHERE SETTING_NAME = 'WRITE_DELAY' AND SETTING_VALUE = '100'");
        res.next();
        assertEquals(1, res.getInt(1));
        plain.closeTransaction();
    }
}
