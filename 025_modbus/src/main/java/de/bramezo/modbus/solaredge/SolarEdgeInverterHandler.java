/*
 * Reads SolarEdge inverter registers from unit 1 in two blocks and decodes them into the values
 * and status the getters return; read stores the raw arrays and afterRead turns them into fields.
 */
package de.bramezo.modbus.solaredge;

import de.bramezo.modbus.ModbusHandler;
import de.bramezo.modbus.ModbusTCPClient;

import java.io.IOException;

/**
 * The SunSpec inverter of a SolarEdge (unit 1): common block from 40000, inverter model
 * 101/102/103 from 40069.
 */
public class SolarEdgeInverterHandler extends ModbusHandler
{
    private int[] common;
    private int[] inverter;
    private double acPower;
    private double acFrequence;
    private double dcAmpere;
    private double dcVoltage;
    private double lifeTimePower;
    private Status status = Status.Unknown;

    /**
     * SunSpec I_Status 1..8; kept in the order of InverterData.InverterStatus, which is mapped by
     * ordinal.
     */
    public static enum Status
    {
        Unknown,
        Off,
        Sleeping,
        WakeUp,
        ON_Power,
        Production,
        ShuttingDown,
        Fault,
        Maintenance
    }

    public SolarEdgeInverterHandler()
    {
    }

    @Override
    protected void read(ModbusTCPClient client) throws IOException
    {
        // 69 registers from 40000 end at 40068, so the two reads cover 40000..40108 without a gap.
        common = client.readHoldingRegisters(1, 40000, 69);
        inverter = client.readHoldingRegisters(1, 40069, 40);
    }

    /**
     * Registers are counted from 40069 (model id).
     */
    @Override
    public void afterRead()
    {
        // Nothing has been read yet.
        if(inverter == null)
        {
            return;
        }
        identify(common, 4, 40, 8);
        // The power register is cast to short so it is taken as signed.
        acPower = scaled((short)inverter[14], inverter[15]);
        acFrequence = scaled(inverter[16], inverter[17]);
        // Two registers form an unsigned 32-bit count, high word first: 0x00BC and 0x614E give 188
        // * 65536 + 24910 = 12345678.
        lifeTimePower = scaled((long)inverter[24] << 16 | inverter[25], inverter[26]);
        dcAmpere = scaled(inverter[27], inverter[28]);
        dcVoltage = scaled(inverter[29], inverter[30]);
        int code = inverter[38];
        // Register 40107 indexes the enum directly: 4 gives ON_Power, while 0 or any code from 9
        // up gives Unknown; register values are never negative.
        status = code < Status.values().length ? Status.values()[code] : Status.Unknown;
    }

    public double getAcPower()
    {
        return acPower;
    }

    public double getAcFrequence()
    {
        return acFrequence;
    }

    public double getDcAmpere()
    {
        return dcAmpere;
    }

    public double getDcVoltage()
    {
        return dcVoltage;
    }

    /**
     * The lifetime AC energy counter in Wh.
     */
    public double getLifeTimePower()
    {
        return lifeTimePower;
    }

    public Status getStatus()
    {
        return status;
    }
}
