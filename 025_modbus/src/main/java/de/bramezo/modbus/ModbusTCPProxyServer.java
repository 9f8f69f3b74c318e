package de.bramezo.modbus;

import de.bramezo.log.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the one connection to the device (which serves a single Modbus TCP client) and lets any
 * number of Modbus TCP clients share it: each request is forwarded over the upstream client in
 * turn, and the response goes back to the client that asked, with its transaction id. A lost
 * upstream connection is opened again at the next request; while it cannot be, clients get
 * exception 0x0B (gateway target device failed to respond).
 */
public class ModbusTCPProxyServer implements Runnable
{
    private static final Log LOG = Log.getLogger(ModbusTCPProxyServer.class);

    private volatile ModbusTCPClient client;
    private int port;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private List<Thread> threads = new ArrayList<Thread>();
    private List<Socket> sockets = new ArrayList<Socket>();
    private volatile boolean stopped = true;

    public ModbusTCPProxyServer(ModbusTCPClient client, int localPort)
    {
        this.client = client;
        this.port = localPort;
    }

    /**
     * Starts listening on the local port (all interfaces) and then connects to the device. If
     * only the device cannot be reached, the exception is thrown but the proxy keeps listening
     * and tries again at each request.
     */
    public synchronized void connect() throws IOException
    {
        if(stopped)
        {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            try
            {
                server.bind(new InetSocketAddress(port));
            }
            catch(IOException e)
            {
                server.close();
                throw e;
            }
            serverSocket = server;
            stopped = false;
            acceptThread = new Thread(this, "ModbusTCPProxyServer " + port);
            acceptThread.setDaemon(true);
            acceptThread.start();
        }
        client.connect();
    }

    public synchronized void stop()
    {
        if(stopped)
        {
            return;
        }
        try
        {
            serverSocket.close();
        }
        catch(IOException e)
        {
        }
        join(acceptThread);
        synchronized(sockets)
        {
            for(Socket s : sockets)
            {
                try
                {
                    s.close();
                }
                catch(IOException e)
                {
                }
            }
        }
        client.close();
        for(Thread t : threads)
        {
            join(t);
        }
        threads.clear();
        stopped = true;
    }

    private static void join(Thread t)
    {
        try
        {
            t.join();
        }
        catch(InterruptedException e)
        {
        }
    }

    /**
     * True once stop() has finished, and for a proxy that was never started.
     */
    public boolean isStopped()
    {
        return stopped;
    }

    /**
     * Replaces the device connection; meant for a stopped proxy, before connect().
     */
    public void setModbusClient(ModbusTCPClient client)
    {
        this.client = client;
    }

    @Override
    public void run()
    {
        ServerSocket server = serverSocket;
        while(!server.isClosed())
        {
            try
            {
                Socket socket = server.accept();
                synchronized(sockets)
                {
                    sockets.add(socket);
                }
                Thread t = new Thread(() -> serve(socket), "ModbusTCPProxy " + socket.getRemoteSocketAddress());
                t.setDaemon(true);
                threads.removeIf(old -> !old.isAlive());
                threads.add(t);
                t.start();
            }
            catch(IOException e)
            {
                if(!server.isClosed())
                {
                    LOG.error("", e);
                }
            }
        }
    }

    private void serve(Socket socket)
    {
        try
        {
            byte[] frame;
            while((frame = ModbusTCPClient.readFrame(socket.getInputStream())) != null)
            {
                int tid = (frame[0] & 0xFF) << 8 | (frame[1] & 0xFF);
                int unitId = frame[6] & 0xFF;
                byte[] pdu = ModbusTCPClient.pdu(frame);
                byte[] response;
                ModbusTCPClient upstream = client;
                try
                {
                    synchronized(upstream)
                    {
                        if(!upstream.isConnected())
                        {
                            upstream.connect();
                        }
                        response = upstream.transact(unitId, pdu);
                    }
                }
                catch(IOException e)
                {
                    LOG.debug("Device not reachable: " + e.getMessage());
                    response = new byte[] {(byte)(pdu[0] | 0x80), 0x0B};
                }
                ModbusTCPClient.writeFrame(socket.getOutputStream(), tid, unitId, response);
            }
        }
        catch(IOException e)
        {
            // the client went away or the proxy was stopped
        }
        finally
        {
            try
            {
                socket.close();
            }
            catch(IOException e)
            {
            }
            synchronized(sockets)
            {
                sockets.remove(socket);
            }
        }
    }
}
