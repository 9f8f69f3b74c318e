package de.bramezo.modbus.solaredge;

import de.bramezo.modbus.ModbusHandler;
import de.bramezo.modbus.ModbusTCPClient;

import java.io.IOException;

/**
 * A SolarEdge meter (1..3) behind the inverter (unit 1): common block from 40121, meter model
 * 201..204 from 40188; each further meter 174 registers on.
 */
public class SolarEdgeMeterHandler extends ModbusHandler
{
    private int offset;
    private int[] common;
    private int[] meter;
    private double totalPower;

    public SolarEdgeMeterHandler(int meter)
    {
        offset = (meter - 1) * 174;
    }

    @Override
    protected void read(ModbusTCPClient client) throws IOException
    {
        common = client.readHoldingRegisters(1, 40121 + offset, 67);
        meter = client.readHoldingRegisters(1, 40188 + offset, 23);
    }

    @Override
    public void afterRead()
    {
        if(meter == null)
        {
            return;
        }
        identify(common, 2, 40, 8);
        totalPower = scaled((short)meter[18], meter[22]);
    }

    /**
     * Total AC power in W: positive when exporting to the grid, negative when importing.
     */
    public double getTotalPower()
    {
        return totalPower;
    }
}
