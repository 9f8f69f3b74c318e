/*
 * Stand-in for a SolarEdge inverter (SE5000H) with meter 1 and battery 1, as the solar server reads
 * it over Modbus TCP: function 03 (read holding registers) on the SunSpec inverter block
 * 40000-40108, the meter 1 block 40121-40294 and the battery 1 block 0xE100-0xE189; anything else
 * gets a Modbus exception. Like the device it serves one connection at a time.
 *
 * The values follow the clock: solar power by time of day (06:00 to 20:00, peak 5200 W at 13:00),
 * a moving house load, a battery that charges from surplus and discharges to cover the load, the
 * meter taking the rest, and lifetime energy counters that rise with it.
 *
 * Start: java -jar stubs/inverter/target/inverter-stub.jar PORT
 */
package stubs.inverter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Instant;
import java.time.ZoneId;
import java.util.function.LongSupplier;

public class InverterStub implements Runnable
{
    private static final double MAX_ENERGY = 9500;
    private static final double EFFICIENCY = 0.97;

    /** The time the values follow; a test may fix it. */
    public volatile LongSupplier clock = System::currentTimeMillis;

    /** The values last served, in W, V, A, Wh, %. */
    public volatile double acPower, dcPower, dcVoltage, dcCurrent, load, meterPower, lifeTime = 12345678;
    public volatile double batteryPower, batteryVoltage = 400, batteryCurrent, energy = MAX_ENERGY / 2;
    public volatile double batteryImport = 800000, batteryExport = 700000;
    public volatile int inverterStatus, batteryStatus;

    private final int port;
    private final int[] inverter = new int[109];
    private final int[] meter = new int[174];
    private final int[] battery = new int[138];
    private long last;
    private ServerSocket server;
    private Socket connection;
    private Thread thread;

    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        new InverterStub(port).start();
        System.out.println("Inverter stand-in listening on port " + port);
    }

    public InverterStub(int port)
    {
        this.port = port;
        int[] r = inverter;
        r[0] = 0x5375;
        r[1] = 0x6E53;
        r[2] = 1;
        r[3] = 65;
        put(r, 4, 16, "SolarEdge");
        put(r, 20, 16, "SE5000H");
        put(r, 44, 8, "0004.0018.0518");
        put(r, 52, 16, "7E123456");
        r[68] = 1;
        r[69] = 103;
        r[70] = 50;
        r[75] = -2 & 0xFFFF;
        r[76] = r[77] = r[78] = 4000;
        r[79] = r[80] = r[81] = 2300;
        r[82] = -1 & 0xFFFF;
        r[85] = 5000;
        r[86] = -2 & 0xFFFF;
        r[91] = 100;
        r[92] = -2 & 0xFFFF;
        r[97] = -2 & 0xFFFF;
        r[99] = -1 & 0xFFFF;
        r[103] = 4500;
        r[106] = -2 & 0xFFFF;
        r = meter;
        r[0] = 1;
        r[1] = 65;
        put(r, 2, 16, "SolarEdge");
        put(r, 18, 16, "SE-MTR-3Y-400V-A");
        put(r, 34, 8, "Export+Import");
        put(r, 42, 8, "79");
        put(r, 50, 16, "M12345");
        r[66] = 2;
        r[67] = 203;
        r[68] = 105;
        r[73] = -2 & 0xFFFF;
        r[74] = r[75] = r[76] = r[77] = 2300;
        r[82] = -1 & 0xFFFF;
        r[83] = 5000;
        r[84] = -2 & 0xFFFF;
        r = battery;
        put(r, 0, 16, "SolarEdge");
        put(r, 16, 16, "BAT-10K1P");
        put(r, 32, 16, "1.1.51");
        put(r, 48, 16, "B1234567");
        r[64] = 1;
        putFloat(r, 0x42, 9700);
        for(int i = 0x44; i < 0x4C; i += 2)
        {
            putFloat(r, i, 5000);
        }
        putFloat(r, 0x6C, 25);
        putFloat(r, 0x6E, 28);
        putFloat(r, 0x7E, MAX_ENERGY);
        putFloat(r, 0x82, 99);
    }

    public synchronized void start() throws IOException
    {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        thread = new Thread(this, "InverterStub " + port);
        thread.start();
    }

    public void stop() throws InterruptedException
    {
        Thread t;
        synchronized(this)
        {
            close(server);
            close(connection);
            t = thread;
        }
        t.join();
    }

    @Override
    public void run()
    {
        while(!server.isClosed())
        {
            try (Socket s = server.accept())
            {
                synchronized(this)
                {
                    if(server.isClosed())
                    {
                        break;
                    }
                    connection = s;
                }
                serve(new DataInputStream(s.getInputStream()), s.getOutputStream());
            }
            catch(IOException e)
            {
                // connection closed or stand-in stopped
            }
        }
    }

    private void serve(DataInputStream in, OutputStream out) throws IOException
    {
        byte[] header = new byte[7];
        while(true)
        {
            in.readFully(header);
            int length = (header[4] & 0xFF) << 8 | (header[5] & 0xFF);
            if(length < 2 || length > 254)
            {
                throw new IOException("Invalid length " + length);
            }
            byte[] pdu = new byte[length - 1];
            in.readFully(pdu);
            byte[] answer = answer(pdu);
            byte[] frame = new byte[7 + answer.length];
            System.arraycopy(header, 0, frame, 0, 7);
            frame[4] = (byte)((answer.length + 1) >> 8);
            frame[5] = (byte)(answer.length + 1);
            System.arraycopy(answer, 0, frame, 7, answer.length);
            out.write(frame);
            out.flush();
        }
    }

    private synchronized byte[] answer(byte[] pdu)
    {
        int function = pdu[0] & 0xFF;
        if(function != 3 || pdu.length != 5)
        {
            return new byte[] {(byte)(function | 0x80), 1};
        }
        int address = (pdu[1] & 0xFF) << 8 | (pdu[2] & 0xFF);
        int count = (pdu[3] & 0xFF) << 8 | (pdu[4] & 0xFF);
        if(count < 1 || count > 125)
        {
            return new byte[] {(byte)0x83, 3};
        }
        int[] block = address >= 0xE100 ? battery : address >= 40121 ? meter : inverter;
        int start = address - (address >= 0xE100 ? 0xE100 : address >= 40121 ? 40121 : 40000);
        if(start < 0 || start + count > block.length)
        {
            return new byte[] {(byte)0x83, 2};
        }
        update();
        byte[] answer = new byte[2 + 2 * count];
        answer[0] = 3;
        answer[1] = (byte)(2 * count);
        for(int i = 0; i < count; i++)
        {
            answer[2 + 2 * i] = (byte)(block[start + i] >> 8);
            answer[3 + 2 * i] = (byte)block[start + i];
        }
        return answer;
    }

    /**
     * Moves the values on to the clock's time and writes them into the registers.
     */
    private void update()
    {
        // Every value here is computed from the clock and the previous call, unlike a real
        // inverter, whose registers hold measured values. The same clock time of day always gives
        // the same solar power.
        long now = clock.getAsLong();
        double hours = last == 0 ? 0 : (now - last) / 3600000.0;
        last = now;
        energy = Math.max(0, Math.min(MAX_ENERGY, energy + batteryPower * hours));
        lifeTime += acPower * hours;
        batteryImport += Math.max(0, batteryPower) * hours;
        batteryExport += Math.max(0, -batteryPower) * hours;

        double hourOfDay = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalTime().toSecondOfDay() / 3600.0;
        double solar = Math.round(5200 * Math.max(0, Math.sin(Math.PI * (hourOfDay - 6) / 14)));
        load = Math.round(500 + 200 * Math.sin(now / 900000.0));
        double want = solar - load / EFFICIENCY;
        if(want > 0)
        {
            batteryPower = energy < MAX_ENERGY ? Math.min(want, 3000) : 0;
        }
        else
        {
            batteryPower = energy > 0.05 * MAX_ENERGY ? Math.max(want, -3000) : 0;
        }
        batteryPower = Math.round(batteryPower);
        batteryStatus = batteryPower > 0 ? 3 : batteryPower < 0 ? 4 : 7;
        batteryCurrent = batteryPower / batteryVoltage;
        dcPower = solar - batteryPower;
        dcVoltage = dcPower > 0 ? 380 : 0;
        dcCurrent = dcPower > 0 ? Math.round(dcPower / dcVoltage * 100) / 100.0 : 0;
        acPower = Math.round(dcPower * EFFICIENCY);
        meterPower = acPower - load;
        inverterStatus = acPower > 0 ? 4 : 2;

        int[] r = inverter;
        r[71] = (int)Math.round(acPower / 6.9);
        r[72] = r[73] = r[74] = r[71] / 3;
        r[83] = (int)acPower & 0xFFFF;
        r[87] = r[83];
        r[93] = (int)((long)lifeTime >> 16) & 0xFFFF;
        r[94] = (int)(long)lifeTime & 0xFFFF;
        r[96] = (int)Math.round(dcCurrent * 100);
        r[98] = (int)Math.round(dcVoltage * 10);
        r[100] = (int)dcPower & 0xFFFF;
        r[107] = inverterStatus;
        r = meter;
        r[85] = (int)meterPower & 0xFFFF;
        r[86] = r[87] = r[88] = (int)Math.round(meterPower / 3) & 0xFFFF;
        r = battery;
        putFloat(r, 0x70, batteryVoltage);
        putFloat(r, 0x72, batteryCurrent);
        putFloat(r, 0x74, batteryPower);
        putLong(r, 0x76, (long)batteryExport);
        putLong(r, 0x7A, (long)batteryImport);
        putFloat(r, 0x80, energy);
        putFloat(r, 0x84, energy / MAX_ENERGY * 100);
        r[0x86] = batteryStatus;
    }

    private static void put(int[] r, int at, int count, String s)
    {
        for(int i = 0; i < 2 * count; i++)
        {
            int c = i < s.length() ? s.charAt(i) : 0;
            r[at + i / 2] |= i % 2 == 0 ? c << 8 : c;
        }
    }

    private static void putFloat(int[] r, int at, double value)
    {
        int bits = Float.floatToIntBits((float)value);
        r[at] = bits & 0xFFFF;
        r[at + 1] = bits >>> 16;
    }

    private static void putLong(int[] r, int at, long value)
    {
        for(int i = 0; i < 4; i++)
        {
            r[at + i] = (int)(value >>> (16 * i)) & 0xFFFF;
        }
    }

    private static void close(java.io.Closeable c)
    {
        try
        {
            if(c != null)
            {
                c.close();
            }
        }
        catch(IOException e)
        {
        }
    }
}
