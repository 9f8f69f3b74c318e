package de.bramezo.modbus;

import de.bramezo.log.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every interval seconds reads each handler's registers through the client, in the order the
 * handlers were added, and then calls the handler's afterRead(). An unconnected client is
 * connected first; a failed read ends the cycle without afterRead() and closes the client, so
 * the next cycle connects again.
 */
public class IntervalReader implements Runnable
{
    private static final Log LOG = Log.getLogger(IntervalReader.class);

    private ModbusTCPClient client;
    private int interval;
    private List<ModbusHandler> handlers = new CopyOnWriteArrayList<ModbusHandler>();

    public IntervalReader(ModbusTCPClient client, int interval)
    {
        this.client = client;
        this.interval = interval;
    }

    public void addHandler(ModbusHandler handler)
    {
        handlers.add(handler);
    }

    public void start()
    {
        Thread t = new Thread(this, "IntervalReader");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void run()
    {
        boolean failing = false;
        while(true)
        {
            long next = System.currentTimeMillis() + interval * 1000L;
            try
            {
                if(!client.isConnected())
                {
                    client.connect();
                }
                for(ModbusHandler handler : handlers)
                {
                    handler.read(client);
                    handler.afterRead();
                }
                failing = false;
            }
            catch(IOException e)
            {
                client.close();
                if(!failing)
                {
                    LOG.error("Unable to read: " + e.getMessage());
                }
                failing = true;
            }
            catch(RuntimeException e)
            {
                LOG.error("", e);
            }
            try
            {
                Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            }
            catch(InterruptedException e)
            {
            }
        }
    }
}
