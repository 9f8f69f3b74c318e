/*
 * Tests the chain of ModbusTCPClient, ModbusTCPProxyServer and InverterStub on free local ports.
 * The first test reads battery, meter and inverter handlers through a proxy client and an
 * IntervalReader and compares them with stub fields and fixed numbers; the second runs concurrent
 * clients, a device exception and a proxy stop and restart; the third starts the reader before the
 * device is up and waits for reads to resume after the stub and the proxy restart. Each test stops
 * proxy and stub in finally.
 */
package de.bramezo.modbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.bramezo.modbus.solaredge.SolarEdgeBatteryHandler;
import de.bramezo.modbus.solaredge.SolarEdgeInverterHandler;
import de.bramezo.modbus.solaredge.SolarEdgeMeterHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stubs.inverter.InverterStub;

public class ModbusTest
{
    /**
     * Binding port 0 lets the system choose a port, which is released again before the number is
     * returned so a test server can bind it.
     */
    private static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    /** An inverter handler that counts its afterRead() calls, as the solar service subclasses it. */
    private static class CountingInverter extends SolarEdgeInverterHandler
    {
        /**
         * Released once per afterRead, so a test can wait with a timeout for a completed read
         * cycle.
         */
        Semaphore reads = new Semaphore(0);
        SolarEdgeBatteryHandler battery;
        /**
         * -1 until afterRead runs, or when no battery handler is set.
         */
        long batteryStatusSeen = -1;

        @Override
        public void afterRead()
        {
            super.afterRead();
            // Captured inside the inverter's afterRead to show what the battery handler held at
            // that moment of the cycle.
            batteryStatusSeen = battery == null ? -1 : battery.getStatus();
            reads.release();
        }
    }

    @Test
    public void handlersReadTheStandInThroughProxyAndReader() throws Exception
    {
        int stubPort = freePort();
        int proxyPort = freePort();
        InverterStub stub = new InverterStub(stubPort);
        // Today at 13:00 in the system zone; the stub's clock returns this fixed instant on every
        // call.
        long oneOClock = LocalDate.now().atTime(13, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        stub.clock = () -> oneOClock;
        stub.start();
        ModbusTCPProxyServer proxy = new ModbusTCPProxyServer(new ModbusTCPClient("localhost", stubPort), proxyPort);
        try
        {
            proxy.connect();
            ModbusTCPProxyClient client = new ModbusTCPProxyClient("localhost", proxyPort);
            client.connect();
            IntervalReader reader = new IntervalReader(client, 1);
            SolarEdgeBatteryHandler battery = new SolarEdgeBatteryHandler();
            SolarEdgeMeterHandler meter = new SolarEdgeMeterHandler(1);
            CountingInverter inverter = new CountingInverter();
            inverter.battery = battery;
            reader.addHandler(battery);
            reader.addHandler(meter);
            reader.addHandler(inverter);
            reader.start();
            // Waits up to 10 seconds for the inverter's first afterRead before any value is
            // checked.
            assertTrue(inverter.reads.tryAcquire(10, TimeUnit.SECONDS));

            // the battery, added first, already holds this cycle's values when the inverter's afterRead runs
            assertEquals(3, inverter.batteryStatusSeen);
            assertEquals("SolarEdge|SE5000H|0004.0018.0518|7E123456|1", identity(inverter));
            assertEquals(stub.acPower, inverter.getAcPower(), 0);
            assertEquals(50.0, inverter.getAcFrequence(), 1e-9);
            assertEquals(stub.dcCurrent, inverter.getDcAmpere(), 1e-9);
            assertEquals(380.0, inverter.getDcVoltage(), 1e-9);
            assertEquals(12345678, inverter.getLifeTimePower(), 0);
            // ON_Power has ordinal 4, so the stub's status register holds 4.
            assertEquals(SolarEdgeInverterHandler.Status.ON_Power, inverter.getStatus());

            assertEquals("SolarEdge|SE-MTR-3Y-400V-A|79|M12345|2", identity(meter));
            assertEquals(stub.meterPower, meter.getTotalPower(), 0);

            assertEquals("SolarEdge|BAT-10K1P|1.1.51|B1234567|1", identity(battery));
            assertEquals(3, battery.getStatus());
            assertEquals(9700, battery.getRatedEnergy(), 0);
            assertEquals(400, battery.getCurrentVoltage(), 0);
            assertEquals(stub.batteryCurrent, battery.getCurrentAmpere(), 1e-4);
            assertEquals(stub.batteryPower, battery.getCurrentPower(), 0);
            assertEquals(700000, battery.getLifeTimeExport(), 0);
            assertEquals(800000, battery.getLifeTimeImport(), 0);
            assertEquals(9500, battery.getMaxEnergy(), 0);
            assertEquals(4750, battery.getAvailableEnergy(), 0);
            assertEquals(50, battery.getLoadedPercent(), 1e-4);
        }
        finally
        {
            proxy.stop();
            stub.stop();
        }
    }

    /**
     * Joins the five identity fields with "|" so one assertion checks them all.
     */
    private static String identity(ModbusHandler h)
    {
        return h.getManufacturer() + "|" + h.getModel() + "|" + h.getVersion() + "|" + h.getSerialnumber() + "|" + h.getModbusId();
    }

    @Test
    public void proxyServesSeveralClientsAndRestarts() throws Exception
    {
        int stubPort = freePort();
        int proxyPort = freePort();
        InverterStub stub = new InverterStub(stubPort);
        stub.start();
        ModbusTCPProxyServer proxy = new ModbusTCPProxyServer(new ModbusTCPClient("localhost", stubPort), proxyPort);
        try
        {
            // never started: stopped, and stop() returns at once
            assertTrue(proxy.isStopped());
            proxy.stop();
            // connect binds the proxy port and opens the upstream connection to the stub.
            proxy.connect();
            assertFalse(proxy.isStopped());

            // several clients at once, each gets the answer to its own request
            int[] addresses = {40002, 40069, 40188};
            // Values the stub holds at those addresses; 103 and 203 lie in the inverter and meter
            // model ranges the handlers read.
            int[] expected = {1, 103, 203};
            List<Throwable> errors = new ArrayList<Throwable>();
            List<Thread> threads = new ArrayList<Thread>();
            for(int i = 0; i < addresses.length; i++)
            {
                // A final copy of i for the lambda.
                int n = i;
                threads.add(new Thread(() -> {
                    try
                    {
                        ModbusTCPProxyClient c = new ModbusTCPProxyClient("localhost", proxyPort);
                        c.connect();
                        for(int k = 0; k < 50; k++)
                        {
                            // Fifty reads per client while the others run, so a reply routed to
                            // the wrong client shows up as a wrong value.
                            assertEquals(expected[n], c.readHoldingRegisters(1, addresses[n], 1)[0]);
                        }
                        c.close();
                    }
                    catch(Throwable e)
                    {
                        // Assertion errors in these threads would not fail the test, so they are
                        // collected under a lock and checked after the joins.
                        synchronized(errors)
                        {
                            errors.add(e);
                        }
                    }
                }));
            }
            threads.forEach(Thread::start);
            for(Thread t : threads)
            {
                t.join();
            }
            // Comparing with the string shows the collected errors in the failure message.
            assertEquals("[]", errors.toString());

            // an address outside the device's map comes back as the device's exception
            ModbusTCPProxyClient client = new ModbusTCPProxyClient("localhost", proxyPort);
            client.connect();
            try
            {
                // 40109 is the first register after the inverter block (40069 + 40); the stub
                // rejects it with exception code 2, which the proxy passes through unchanged.
                client.readHoldingRegisters(1, 40109, 1);
                fail();
            }
            catch(ModbusException e)
            {
                assertEquals(2, e.getCode());
            }

            // stop ends the clients' connections; the proxy starts again with a new device client
            proxy.stop();
            assertTrue(proxy.isStopped());
            try
            {
                // The proxy closed this client's socket, so the read fails and transact closes the
                // client's side as well.
                client.readHoldingRegisters(1, 40002, 1);
                fail();
            }
            catch(IOException e)
            {
                assertFalse(client.isConnected());
            }
            // A fresh upstream client for the stopped proxy, the way setModbusClient is meant to
            // be used.
            proxy.setModbusClient(new ModbusTCPClient("localhost", stubPort));
            proxy.connect();
            // The client must connect again since the failed read closed it.
            client.connect();
            assertEquals(1, client.readHoldingRegisters(1, 40002, 1)[0]);
        }
        finally
        {
            proxy.stop();
            stub.stop();
        }
    }

    @Test
    public void readerConnectsAgainAfterTheStandInAndTheProxyRestart() throws Exception
    {
        int stubPort = freePort();
        int proxyPort = freePort();
        InverterStub stub = new InverterStub(stubPort);
        ModbusTCPProxyServer proxy = new ModbusTCPProxyServer(new ModbusTCPClient("localhost", stubPort), proxyPort);
        try
        {
            // the device is not up yet: connect() fails but the proxy listens
            try
            {
                // With the stub not started, the port binds but the upstream connect fails, so
                // connect throws while the proxy keeps listening.
                proxy.connect();
                fail();
            }
            catch(IOException e)
            {
                assertFalse(proxy.isStopped());
            }
            // the reader starts with an unconnected client, and calls no afterRead() while reads fail
            CountingInverter inverter = new CountingInverter();
            IntervalReader reader = new IntervalReader(new ModbusTCPProxyClient("localhost", proxyPort), 1);
            reader.addHandler(inverter);
            reader.start();
            // For 2.5 seconds the proxy can only answer with exception 0x0B, and no afterRead may
            // occur.
            assertFalse(inverter.reads.tryAcquire(2500, TimeUnit.MILLISECONDS));

            stub.start();
            // Starting the stub lets the proxy's next request reconnect upstream, so a read must
            // follow within 5 seconds.
            assertTrue(inverter.reads.tryAcquire(5, TimeUnit.SECONDS));
            assertEquals("SolarEdge", inverter.getManufacturer());

            // Restarting the stub breaks the proxy's upstream socket; its next transact fails and
            // closes it, and a later request connects again.
            stub.stop();
            stub.start();
            // Draining discards permits from earlier cycles, so only a read after the restart
            // counts.
            inverter.reads.drainPermits();
            assertTrue(inverter.reads.tryAcquire(5, TimeUnit.SECONDS));

            // Stopping the proxy closes the reader's connection, and connect reopens the port and
            // the same upstream client.
            proxy.stop();
            proxy.connect();
            inverter.reads.drainPermits();
            assertTrue(inverter.reads.tryAcquire(5, TimeUnit.SECONDS));
        }
        finally
        {
            proxy.stop();
            stub.stop();
        }
    }
}
