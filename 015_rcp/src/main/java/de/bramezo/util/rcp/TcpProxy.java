/*
 * Relays bytes in both directions between one accepted client channel and a new connection to a
 * fixed target host and port, on whatever thread calls run. The constructor puts the client
 * channel into non-blocking mode. run then opens the target connection, registers both channels
 * for reads with one selector, and copies each chunk read on one side to the other through a
 * single 64 KiB buffer. When one side reaches end of stream, its key is cancelled and the other
 * side's output is shut down, so the relay stops once both directions have finished. The client
 * channel is closed at the end of run, also when no target name is set.
 */
package de.bramezo.util.rcp;

import de.bramezo.log.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Set;

public class TcpProxy implements Runnable
{
    private static final Log LOG = Log.getLogger(TcpProxy.class.getName()); //$NON-NLS-1$

    /**
     * Client side of the connection, handed in by the accepting server and closed by run.
     */
    private SocketChannel inChannel;
    
    private String targetServerName;
    private int targetPort;
    
    /**
     * Errors while setting the timeout or blocking mode are logged and not rethrown, so the object
     * is still built.
     */
    public TcpProxy(SocketChannel channel, String targetServerName, int targetPort)
    {
        this.targetServerName = targetServerName;
        this.targetPort = targetPort;
        this.inChannel = channel;
        try
        {
            inChannel.socket().setSoTimeout(1000);
            // A channel must be non-blocking before run registers it with the selector; register
            // throws IllegalBlockingModeException otherwise.
            inChannel.configureBlocking(false);
        }
        catch (SocketException e)
        {
            LOG.error("", e); //$NON-NLS-1$
        }
        catch (IOException e)
        {
            LOG.error("", e); //$NON-NLS-1$
        }
    }
    

    @Override
    public void run()
    {
        // With a null target name no relay takes place, and the client connection is only closed.
        if(targetServerName != null)
        {
            SocketChannel tcpClientChannel = null;
            Selector selector = null;
            try
            {
                // This call connects in blocking mode before returning, so a refused or unknown
                // target goes to one of the catch blocks below.
                tcpClientChannel = SocketChannel.open(new InetSocketAddress(targetServerName, targetPort));
                tcpClientChannel.configureBlocking(false);
                tcpClientChannel.socket().setSoTimeout(1000);
                
                selector = Selector.open();
                
                SelectionKey tcpSelKey = tcpClientChannel.register(selector, SelectionKey.OP_READ);
                SelectionKey inSelKey = inChannel.register(selector, SelectionKey.OP_READ);
    
                // One buffer can serve both directions because selected keys are handled one at a
                // time on this thread.
                ByteBuffer readBuff = ByteBuffer.allocate(64 * 1024);
    
                // Runs until both keys are cancelled; cancelled keys leave the key set at the next
                // select. The end of one direction is passed on by shutting the other channel's
                // output down.
                while(selector.keys().size() > 0)
                {
                    try
                    {
                        // Waits at most 100 ms, so the loop condition is checked again soon after
                        // keys are cancelled.
                        selector.select(100);
                        Set<SelectionKey> set = selector.selectedKeys();
                        for (java.util.Iterator<SelectionKey> keys = set.iterator(); keys.hasNext();)
                        {
                            SelectionKey key = keys.next();
                            // The selector never clears its selected set itself, so without this
                            // removal the same key would be handled again on the next pass.
                            keys.remove();
                            if(key == inSelKey)
                            {
                                readBuff.clear();
                                // Only end of stream (-1) ends this direction.
                                int n = inChannel.read(readBuff);
                                if(n > 0)
                                {
                                    readBuff.flip();
                                    int nwritten = 0;
                                    // A non-blocking write may take only part of the buffer, so
                                    // the loop repeats until the whole chunk is sent; for example,
                                    // 1000 bytes read might go out as 600 and then 400.
                                    while(nwritten < readBuff.limit())
                                    {
                                        nwritten += tcpClientChannel.write(readBuff);
                                    }
                                }
                                else if(n < 0)
                                {
                                    // Shutting down only the target's output signals end of stream
                                    // to the target while its replies can still flow back to the
                                    // client.
                                    inSelKey.cancel();
                                    tcpClientChannel.shutdownOutput();
                                }
                            }
                            else if(key == tcpSelKey)
                            {
                                readBuff.clear();
                                int n = tcpClientChannel.read(readBuff);
                                if(n > 0)
                                {
                                    readBuff.flip();
                                    int nwritten = 0;
                                    while(nwritten < readBuff.limit())
                                    {
                                        nwritten += inChannel.write(readBuff);
                                    }
                                }
                                else if(n < 0)
                                {
                                    // Mirrors the client case: the client sees end of stream, but
                                    // data it still sends keeps reaching the target.
                                    tcpSelKey.cancel();
                                    inChannel.shutdownOutput();
                                }
                            }
                        }
                    }
                    catch (SocketTimeoutException e)
                    {
                    }
                }
                
                // On a normal end, the target connection and the selector are closed here; the
                // client channel is closed further down.
                tcpClientChannel.close();
                tcpClientChannel.socket().close();
                selector.close();
            }
            catch (UnknownHostException e)
            {
                LOG.error("", e); //$NON-NLS-1$
            }
            catch (IOException e)
            {
                LOG.error("", e); //$NON-NLS-1$
                // A failed relay closes the target connection and the selector as well.
                try
                {
                    if(tcpClientChannel != null)
                    {
                        tcpClientChannel.close();
                    }
                    if(selector != null)
                    {
                        selector.close();
                    }
                }
                catch (IOException e1)
                {
                    LOG.error("", e1); //$NON-NLS-1$
                }
            }
        }
        
        try
        {
            // Runs after every path above, including a null target and logged failures.
            inChannel.close();
            inChannel.socket().close();
        }
        catch (IOException e)
        {
            LOG.error("", e); //$NON-NLS-1$
        }
    }

}
