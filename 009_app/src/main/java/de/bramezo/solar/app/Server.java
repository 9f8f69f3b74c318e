/*
 * Waits for the application to finish its runtime updates, then builds an HTTP server from
 * config/webconfig.xml, adds the web app and a static file handler to its first virtual server,
 * and starts it.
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
            // Wait until the application exists and has finished its runtime updates
            de.bramezo.application.Application app = de.bramezo.application.Application.getInstance();
            // Calls getInstance again and again until it returns a non-null application.
            while(app == null)
            {
                app = de.bramezo.application.Application.getInstance();
            }
            // Checks every 300 ms until the runtime updates report done.
            while(false == app.isRuntimeUpdatesDone())
            {
                Thread.currentThread().sleep(300);
            }
            HttpServer server = new HttpServer();
            server.loadConfiguration(new File("config/webconfig.xml").toURI().toURL());
            // Only the first virtual server from the configuration is used.
            VirtualServer vserver = server.getVirtualServers().get(0);
            PiServ.loadWebApp(vserver);
            
            FileContentHandler fhandler = new FileContentHandler();
            fhandler.setParameter("baseDir", "webapp/war");
            // The pattern matches any path, so this handler accepts every request path.
            fhandler.addPattern(Pattern.compile(".*"));
            fhandler.init();
            vserver.addContentHandler(fhandler);
            
            // Starts only after all handlers are registered.
            server.startAsThread();
        }
        catch (Exception ex)
        {
            // An exception from any earlier step is logged, and the server is then not started.
            LOG.error("", ex);
        }
        
    }

    
}
