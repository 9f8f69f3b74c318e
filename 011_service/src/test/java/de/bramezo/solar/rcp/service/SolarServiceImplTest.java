/*
 * Drives SolarServiceImpl against an InverterStub and an in-memory H2 database whose tables come
 * from the program's SQL file. It waits for the first stored sample and checks the row counts and
 * the overview and graph answers built from it. It then moves the stub to a new port through
 * saveConfigData, forces a day rollover through handleMaxValues and queries a year with no
 * samples. All steps share one database, one Configuration and one service, so their order
 * matters.
 */
package de.bramezo.solar.rcp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.Date;

import org.junit.Test;

import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.opa.EntityManager;
import de.bramezo.solar.ConfigData;
import de.bramezo.solar.InverterData;
import de.bramezo.solar.OverviewData;
import de.bramezo.update.persistence.DBUpdate;
import stubs.inverter.InverterStub;

/**
 * SolarServiceImpl as the solar program makes it, polling the inverter stand-in through the proxy
 * on port 1502 and storing into an H2 database made from the program's mapping and SQL.
 */
public class SolarServiceImplTest
{
    private static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    /**
     * Counts in a transaction of its own, which is closed in finally even when the query throws;
     * the table name goes into the SQL as given.
     */
    private static int count(EntityManager em, String table) throws Exception
    {
        em.startTransaction();
        try
        {
            ResultSet rs = em.getConnection().createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
            rs.next();
            return rs.getInt(1);
        }
        finally
        {
            em.closeTransaction();
        }
    }

    @Test
    public void pollsStoresAndAnswersFromWhatWasStored() throws Exception
    {
        EntityManager em = new EntityManager("entitymanager");
        em.loadConfiguration(getClass().getResource("/config/solar.entitymanager.xml"));
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while the JVM runs, so it outlives
        // the connection of each transaction.
        em.setDbUrl("jdbc:h2:mem:solar;DB_CLOSE_DELAY=-1");
        em.startTransaction();
        em.getConnection().createStatement().execute("CREATE TABLE PROPERTY (pkey varchar(200),pvalue varchar(1000))");
        DBUpdate.readFileCommands(em.getConnection(), new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/sql/solar.sql"), "UTF-8")));
        em.closeTransaction();

        int port = freePort();
        InverterStub inverter = new InverterStub(port);
        inverter.start();
        // The service is created only after these keys are set in the shared application
        // configuration; inverter.today.max comes back later as the graph's today maximum.
        Configuration config = ConfigurationFactory.getApplicationConfiguration();
        config.setString("inverter.host", "localhost");
        config.setString("inverter.port", "" + port);
        config.setString("inverter.today.max", "5000");
        SolarServiceImpl service = new SolarServiceImpl();

        // the first row set is stored once the minute the service started in is over
        long until = System.currentTimeMillis() + 75000;
        while (count(em, "InverterData") == 0 && System.currentTimeMillis() < until)
        {
            Thread.sleep(1000);
        }
        // After the wait there is one row per sample table, while DeviceData holds three rows, one
        // for each device read.
        assertEquals(1, count(em, "InverterData"));
        assertEquals(1, count(em, "MeterData"));
        assertEquals(1, count(em, "BatteryData"));
        assertEquals("inverter, meter and battery, each once", 3, count(em, "DeviceData"));

        LocalDate today = LocalDate.now();
        OverviewData overview = service.getOverviewData(today);
        assertEquals("SolarEdge", overview.getInverterData().getDevice().getManufacturer());
        assertTrue(overview.getInverterData().getLifeTimePower() > 0);
        assertNotNull(overview.getMeterData().getDevice());
        assertNotNull(overview.getBatteryData().getStatus());
        // Today's graphs each hold the one stored sample. The previous day has no samples, so its
        // graph is empty.
        assertEquals(1, service.getDailyPowerGraphData(today).getData().size());
        assertEquals(5000.0, service.getDailyPowerGraphData(today).getTodayMax(), 0.0);
        assertEquals(1, service.getDailyBatteryGraphData(today).getData().size());
        assertEquals(1, service.getDailyBatteryLoadGraphData(today).getData().size());
        assertEquals(0, service.getDailyPowerGraphData(today.minusDays(1)).getData().size());

        // saving the configuration reconnects to the new host and port
        inverter.stop();
        int movedPort = freePort();
        InverterStub moved = new InverterStub(movedPort);
        moved.start();
        ConfigData data = service.getConfigData();
        assertEquals(Integer.valueOf(port), data.getInverterPort().getValue());
        data.getInverterPort().setValue(movedPort);
        service.saveConfigData(data);
        assertEquals("" + movedPort, config.getString("inverter.port"));
        Date saved = new Date();
        until = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for a sample created after the save, which only a read from the moved
        // stub can supply, since the old stub is stopped.
        while (!service.getOverviewData(today).getInverterData().getCreationTime().after(saved) && System.currentTimeMillis() < until)
        {
            Thread.sleep(500);
        }
        assertTrue("reads again after the move", service.getOverviewData(today).getInverterData().getCreationTime().after(saved));
        moved.stop();

        // at the day rollover today's maximum becomes yesterday's
        InverterData tomorrow = new InverterData();
        // creationTime is set through reflection on the declared field. 24 × 3600 × 1000 ms =
        // 86,400,000 ms puts the sample one day ahead, so handleMaxValues sees the next day.
        Field creationTime = InverterData.class.getDeclaredField("creationTime");
        creationTime.setAccessible(true);
        creationTime.set(tomorrow, new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
        service.handleMaxValues(tomorrow);
        // After the rollover, today's 5000 appears as yesterday's maximum, both in the graph and
        // as the inverter.yesterday.max string "5000.0".
        assertEquals(5000.0, service.getDailyPowerGraphData(today).getYesterdayMax(), 0.0);
        assertEquals("5000.0", config.getString("inverter.yesterday.max"));

        // a past year without samples has no production, though samples lie before and after it
        InverterData old = new InverterData();
        // 3 × 366 × 24 × 3600 = 94,867,200 still fits an int before the multiplication by 1000L
        // makes it long. The result, 94,867,200,000 ms, is 1,098 days back, so this sample lies
        // before the year queried two years ago and the other samples lie after it.
        creationTime.set(old, new Date(System.currentTimeMillis() - 3 * 366 * 24 * 3600 * 1000L));
        em.startTransaction();
        em.store(old);
        em.closeTransaction();
        OverviewData none = service.getOverviewData(today.minusYears(2));
        assertEquals(0.0, none.getDailyProduction(), 0.0);
        assertEquals(0.0, none.getMonthlyProduction(), 0.0);
        assertEquals(0.0, none.getYearlyProduction(), 0.0);
    }
}
