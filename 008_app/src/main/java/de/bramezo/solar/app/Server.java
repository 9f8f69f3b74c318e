/*
 * Starts the web server in a background task. It first waits for the application instance to exist
 * and for its runtime updates to finish. It then loads config/webconfig.xml and attaches the
 * PiServ web app to the first virtual server. After that it adds a static file handler for
 * webapp/war and starts the server in its own thread.
 */
package de.bramezo.solar.app;

import de.bramezo.http.HttpServer;
import de.bramezo.http.VirtualServer;
import de.bramezo.http.file.FileContentHandler;
import de.bramezo.log.Log;
import de.bramezo.piserv.PiServ;

import java.io.File;
import java.util.regex.Pattern;

public class Server implements Runnable
{
    private static final Log LOG = Log.getLogger(Server.class);
    
    @Override
    public void run()
    {
        try
        {
            // Wait until the application instance exists and its runtime updates are done
            de.bramezo.application.Application app;
            // The loop spins without sleeping until getInstance returns a non-null instance.
            for (app = de.bramezo.application.Application.getInstance(); app == null; app = de.bramezo.application.Application.getInstance())
            {
                
            }
            while (!app.isRuntimeUpdatesDone())
            {
                
                Thread.sleep(300);
            }
            HttpServer server = new HttpServer();
            server.loadConfiguration(new File("config/webconfig.xml").toURI().toURL());
            // Only the first virtual server is used, so the configuration must define at least
            // one, or get(0) throws.
            final VirtualServer vserver = server.getVirtualServers().get(0);
            PiServ.loadWebApp(vserver);

            final FileContentHandler fhandler = new FileContentHandler();
            fhandler.setParameter("baseDir", "webapp/war");
            // The ".*" pattern matches every request path.
            fhandler.addPattern(Pattern.compile(".*"));
            fhandler.init();
            vserver.addContentHandler(fhandler);
            server.startAsThread();
        }
        catch (Exception ex)
        {
            // Any failure, an interrupt included, is logged and the task ends without a running
            // server.
            LOG.error("", ex);
        }
    }
}
