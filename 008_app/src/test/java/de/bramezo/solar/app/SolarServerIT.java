/*
 * Integration test of the packaged server. It copies target/solar to target/it-solar, writes a web
 * config with a free port and a compressed inverter setting pointing at an InverterStub, and runs
 * start.sh as a child process. It then checks, in order, the remote SolarService (its config and a
 * first polled device), the remote LocalizerService, a static file served over HTTP and the
 * database folder. Last, it stops the server by creating a shutdown file. Whatever assertion
 * fails, the finally block kills the process and stops the stub.
 */
package de.bramezo.solar.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import de.bramezo.remotecall.ServiceUtilities;
import de.bramezo.solar.OverviewData;
import de.bramezo.solar.rcp.SolarService;
import de.bramezo.util.rcp.RCPUtilities;
import de.bramezo.util.service.LocalizerService;
import stubs.inverter.InverterStub;

/**
 * Starts the installation that mvn package laid out in target/solar (a copy of it) with start.sh,
 * as the README says, against the inverter stand-in.
 */
public class SolarServerIT
{
    /**
     * Binding port 0 lets the system pick a free port; the socket is closed on return so that the
     * server or stub can bind that number.
     */
    private static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    @Test
    public void startsPollsAnswersServesAndStops() throws Exception
    {
        File dir = new File("target/it-solar");
        // Removes what an earlier run left, so the copy starts from the packaged tree only.
        RCPUtilities.delete(dir, true);
        RCPUtilities.copy(new File("target/solar"), dir, true);
        int webPort = freePort();
        Files.write(new File(dir, "config/webconfig.xml").toPath(),
            ("<webserver port=\"" + webPort + "\" threadCount=\"2\"><virtualserver/></webserver>").getBytes("UTF-8"));
        Files.write(new File(dir, "webapp/war/it.txt").toPath(), "served".getBytes("UTF-8"));
        int inverterPort = freePort();
        InverterStub inverter = new InverterStub(inverterPort);
        inverter.start();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "config/over.gql")))
        {
            // The file is 36 zero bytes followed by a gzip stream. finish writes the gzip trailer
            // without closing anything, and the try block then closes the file.
            out.write(new byte[36]);
            GZIPOutputStream gz = new GZIPOutputStream(out);
            gz.write(("inverter.host=localhost\ninverter.port=" + inverterPort + "\n").getBytes("UTF-8"));
            gz.finish();
        }
        Process server = new ProcessBuilder("bash", "start.sh").directory(dir).inheritIO().start();
        try
        {
            SolarService solar = null;
            // Retries every 500 ms while the connection is refused; the assertion fails once i
            // reaches 120, that is after 120 × 0.5 s = 60 s.
            for (int i = 0; solar == null; i++)
            {
                try
                {
                    solar = ServiceUtilities.getRemoteInstance(SolarService.class);
                }
                catch (ConnectException e)
                {
                    assertTrue("remote server up within 60 s", i < 120);
                    Thread.sleep(500);
                }
            }
            assertEquals("localhost", solar.getConfigData().getInverterHost().getValue());
            OverviewData overview = solar.getOverviewData(LocalDate.now());
            // The first poll may not be stored yet, so it reads up to 40 more times, 500 ms apart
            // (about 20 s), until the inverter device is present.
            for (int i = 0; overview.getInverterData().getDevice() == null && i < 40; i++)
            {
                Thread.sleep(500);
                overview = solar.getOverviewData(LocalDate.now());
            }
            assertEquals("SolarEdge", overview.getInverterData().getDevice().getManufacturer());
            ServiceUtilities.dispose(solar);

            LocalizerService localizer = ServiceUtilities.getRemoteInstance(LocalizerService.class);
            assertTrue(localizer.loadLocalizer("/localization/de.bramezo.solar.app").contains("application.title="));
            ServiceUtilities.dispose(localizer);

            String page = null;
            // Same retry as for the remote service, here over HTTP: 40 tries × 0.5 s = 20 s.
            for (int i = 0; page == null; i++)
            {
                try (InputStream in = new URL("http://localhost:" + webPort + "/it.txt").openStream())
                {
                    page = new String(in.readAllBytes(), "UTF-8");
                }
                catch (ConnectException e)
                {
                    assertTrue("web server up within 20 s", i < 40);
                    Thread.sleep(500);
                }
            }
            assertEquals("served", page);
            assertTrue(new File(dir, "database").isDirectory());

            // The server is expected to exit within 30 s of this file appearing and to delete the
            // file.
            new File(dir, "shutdown").createNewFile();
            assertTrue("stops on the shutdown file", server.waitFor(30, TimeUnit.SECONDS));
            assertFalse(new File(dir, "shutdown").exists());
        }
        finally
        {
            server.destroyForcibly();
            inverter.stop();
        }
    }
}
