package de.bramezo.modbus;

import java.io.IOException;

/**
 * A device read by an IntervalReader: read() fetches this cycle's raw registers, afterRead() turns
 * them into the getter values. The identity strings stay "" until a device answered.
 */
public abstract class ModbusHandler
{
    private String manufacturer = "";
    private String model = "";
    private String version = "";
    private String serialnumber = "";
    private int modbusId;

    protected abstract void read(ModbusTCPClient client) throws IOException;

    public abstract void afterRead();

    /**
     * Takes the identity from a common block starting at regs[at]: manufacturer, model, version
     * (at its own offset and length), serial number at 48 and the device address at 64.
     */
    protected void identify(int[] regs, int at, int versionAt, int versionLength)
    {
        manufacturer = string(regs, at, 16);
        model = string(regs, at + 16, 16);
        version = string(regs, at + versionAt, versionLength);
        serialnumber = string(regs, at + 48, 16);
        modbusId = regs[at + 64];
    }

    /**
     * ASCII, two characters per register, high byte first; NUL padding and blanks are cut off.
     */
    protected static String string(int[] regs, int at, int count)
    {
        StringBuilder sb = new StringBuilder();
        for(int i = at; i < at + count; i++)
        {
            sb.append((char)(regs[i] >> 8)).append((char)(regs[i] & 0xFF));
        }
        return sb.toString().replace('\0', ' ').trim();
    }

    /**
     * A SunSpec value times 10 to the power of its scale factor (a signed 16-bit register).
     */
    protected static double scaled(double value, int scaleFactor)
    {
        return value * Math.pow(10, (short)scaleFactor);
    }

    /**
     * IEEE-754 float32 in two registers, low word first.
     */
    protected static double float32(int[] regs, int at)
    {
        return Float.intBitsToFloat(regs[at + 1] << 16 | regs[at]);
    }

    /**
     * Unsigned integer in count registers, low word first.
     */
    protected static long unsigned(int[] regs, int at, int count)
    {
        long value = 0;
        for(int i = count - 1; i >= 0; i--)
        {
            value = value << 16 | regs[at + i];
        }
        return value;
    }

    public String getManufacturer()
    {
        return manufacturer;
    }

    public String getModel()
    {
        return model;
    }

    public String getVersion()
    {
        return version;
    }

    public String getSerialnumber()
    {
        return serialnumber;
    }

    public int getModbusId()
    {
        return modbusId;
    }
}
