/*
 * Stand-in for the club server program: a RemoteServer with the club back end (ClubService as
 * VereinsService, Login as RemoteLogin and AuthenticationService, the project's
 * LocalizerServiceImpl), and the project's web server with PiServ hosting the club servlets of
 * webapp/war/WEB-INF/web.xml. webapp/war/webserver.properties points the servlets' remote calls at
 * the RemoteServer's port. Users come from users.properties. Run it in stubs/verein (the folder
 * holding webapp/ and users.properties):
 *
 *   java --add-opens java.base/java.lang=ALL-UNNAMED -jar target/verein-stub.jar [REMOTEPORT [HTTPPORT]]
 *
 * (defaults 24994 and 8090; a REMOTEPORT other than 24994 needs the same in webserver.properties).
 */
package stubs.verein;

import de.bramezo.authentication.rcp.AuthenticationService;
import de.bramezo.authentication.rcp.RemoteLogin;
import de.bramezo.http.HttpServer;
import de.bramezo.piserv.PiServ;
import de.bramezo.remotecall.DefaultClientHandler;
import de.bramezo.remotecall.RemoteServer;
import de.bramezo.util.service.LocalizerService;
import de.bramezo.util.service.LocalizerServiceImpl;
import de.bramezo.verein.rcp.VereinsService;

import java.io.File;
import java.nio.file.Files;

public class VereinStub
{
    public static void main(String[] args) throws Exception
    {
        int remotePort = args.length > 0 ? Integer.parseInt(args[0]) : 24994;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        start(remotePort, httpPort);
        System.out.println("Club stand-in: remote calls on port " + remotePort + ", servlets at http://localhost:" + httpPort + "/verein/");
    }

    /**
     * Starts both servers in the working directory; stop the web server with stop().
     */
    public static HttpServer start(int remotePort, int httpPort) throws Exception
    {
        Login login = new Login(new File("users.properties"));
        RemoteServer remote = new RemoteServer(remotePort);
        remote.registerClientHandler(RemoteLogin.class.getName(), new DefaultClientHandler(login));
        remote.registerClientHandler(AuthenticationService.class.getName(), new DefaultClientHandler(login));
        remote.registerClientHandler(VereinsService.class.getName(), new DefaultClientHandler(new ClubService(login)));
        remote.registerClientHandler(LocalizerService.class.getName(), new LocalizerServiceImpl());
        remote.start();

        File config = File.createTempFile("webconfig", ".xml");
        config.deleteOnExit();
        Files.writeString(config.toPath(), "<webserver port=\"" + httpPort + "\" threadCount=\"4\"><virtualserver/></webserver>");
        HttpServer http = new HttpServer();
        http.loadConfiguration(config.toURI().toURL());
        PiServ.loadWebApp(http.getVirtualServers().get(0));
        http.startAsThread();
        return http;
    }
}
