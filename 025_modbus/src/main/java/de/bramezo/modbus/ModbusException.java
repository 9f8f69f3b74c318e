package de.bramezo.modbus;

import java.io.IOException;

/**
 * The device answered with a Modbus exception response; the connection is still usable.
 */
public class ModbusException extends IOException
{
    private int code;

    public ModbusException(int code)
    {
        super("Modbus exception " + code);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
