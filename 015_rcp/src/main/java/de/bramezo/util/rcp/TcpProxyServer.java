/*
 * Listens on a local port and starts one TcpProxy thread per accepted connection, each relaying to
 * the same target host and port. start runs the accept loop on its own thread and returns only
 * after that loop has set isRunning. stop clears the flag and then waits until every thread in the
 * shared list has ended. The accept channel is non-blocking and polled, with a 100 ms sleep when
 * no client is waiting, so a cleared flag is seen within about that time.
 */
package de.bramezo.util.rcp;

import de.bramezo.log.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TcpProxyServer implements Runnable
{
    private static final Log LOG = Log.getLogger(TcpProxyServer.class.getName()); //$NON-NLS-1$
    /**
     * Used both as the accept loop's idle sleep and as stop's polling interval, in milliseconds.
     */
    private static final int SOCKET_TIMEOUT = 100;
    
    /**
     * Volatile so that start's spin sees the server thread's write, and the accept loop sees the
     * write made by stop.
     */
    private volatile boolean isRunning;
    
    private String targetServerName;
    private int targetPort;
    private int port;
    
    /**
     * Holds the server thread and all proxy threads; stop waits on each of them.
     */
    private List<Thread> threads = new ArrayList<Thread>();

    public TcpProxyServer(String targetServerName, int targetPort, int localPort)
    {
        this.targetServerName = targetServerName;
        this.targetPort = targetPort;
        this.port = localPort;
    }
    
    @Override
    public void run()
    {
        isRunning = true;
        ServerSocketChannel serverChannel = null;
        
        // Numbers the proxy thread names, e.g. "TcpProxy 0", then "TcpProxy 1".
        int threadId = 0;
        
        while(isRunning)
        {
            try
            {
                // The channel is opened and bound inside the loop, so a bind failure is caught and
                // handled by the IOException branch.
                if(serverChannel == null)
                {
                    serverChannel = ServerSocketChannel.open();
                    serverChannel.configureBlocking(false);
                    serverChannel.socket().bind(new InetSocketAddress(port));
                }
                // In non-blocking mode, accept returns null at once when no connection is pending.
                SocketChannel acceptChannel = serverChannel.accept();
                if(acceptChannel != null)
                {
                    
                    TcpProxy proxy = new TcpProxy(acceptChannel, targetServerName, targetPort);
                    Thread proxyThread = new Thread(proxy, "TcpProxy " + threadId++); //$NON-NLS-1$
                    synchronized (threads)
                    {
                        threads.add(proxyThread);
                        // Threads that have ended are pruned each time a new connection arrives,
                        // so the list keeps mostly live threads.
                        for(Iterator<Thread> iter = threads.iterator(); iter.hasNext();)
                        {
                            Thread thread = iter.next();
                            if(!thread.isAlive())
                            {
                                iter.remove();
                            }
                        }
                    }
                    proxyThread.start();
                }
                else
                {
                    // No client connect lets wait a while
                    Thread.currentThread().sleep(SOCKET_TIMEOUT);
                }
            }
            catch (SocketTimeoutException e)
            {
                // Nothting to do here
            }
            catch (IOException e)
            {
                LOG.error("", e); //$NON-NLS-1$
                // A port that cannot be bound ends the server, which then closes its channel.
                if(serverChannel != null && !serverChannel.socket().isBound())
                {
                    break;
                }
            }            
            catch (InterruptedException e)
            {
                LOG.error("", e); //$NON-NLS-1$
            }
        }
        
        try
        {
            serverChannel.close();
            serverChannel.socket().close();
        }
        catch (IOException e)
        {
            LOG.error("", e); //$NON-NLS-1$
        }
    }
    
    public void start()
    {
        synchronized (this)
        {
            // A second call while the loop is running is rejected.
            if(isRunning)
            {
                throw new IllegalStateException("TcpProxyServer cannot be started more then once"); //$NON-NLS-1$
            }
            Thread t = new Thread(this, "TcpProxyServer"); //$NON-NLS-1$
            // Adding the server thread lets stop wait for the accept loop to close its channel.
            threads.add(t);
            t.start();
            // Volatiles Warten
            while(!isRunning)
            {
            }
        }
    }
    
    public void stop()
    {
        synchronized (this)
        {
            // Proxy threads do not read this flag; they end only when their connections finish, so
            // stop blocks until then.
            isRunning = false;
            for(Thread t : threads)
            {
                while(t.isAlive())
                {
                    try
                    {
                        Thread.sleep(SOCKET_TIMEOUT);
                    }
                    catch (InterruptedException e)
                    {
                        LOG.error("", e); //$NON-NLS-1$
                    }
                }
            }
        }
    }
}
