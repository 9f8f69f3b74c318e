package de.bramezo.modbus.solaredge;

import de.bramezo.modbus.ModbusException;
import de.bramezo.modbus.ModbusHandler;
import de.bramezo.modbus.ModbusTCPClient;

import java.io.IOException;

/**
 * Battery 1 of a SolarEdge inverter (unit 1), registers 0xE100-0xE189; 32 and 64 bit values come
 * low word first. Without a battery the inverter answers with an exception: then every value is 0
 * and the status 0 (off).
 */
public class SolarEdgeBatteryHandler extends ModbusHandler
{
    private static final int BASE = 0xE100;

    private int[] info;
    private int[] values;
    private long status;
    private double ratedEnergy;
    private double currentVoltage;
    private double currentAmpere;
    private double currentPower;
    private double lifeTimeExport;
    private double lifeTimeImport;
    private double maxEnergy;
    private double availableEnergy;
    private double loadedPercent;

    public SolarEdgeBatteryHandler()
    {
    }

    @Override
    protected void read(ModbusTCPClient client) throws IOException
    {
        try
        {
            info = client.readHoldingRegisters(1, BASE, 66);
            values = client.readHoldingRegisters(1, BASE + 0x42, 72);
        }
        catch(ModbusException e)
        {
            info = new int[66];
            values = new int[72];
        }
    }

    /**
     * Registers are counted from 0xE142 (rated energy).
     */
    @Override
    public void afterRead()
    {
        if(values == null)
        {
            return;
        }
        identify(info, 0, 32, 16);
        ratedEnergy = float32(values, 0);
        currentVoltage = float32(values, 0x2E);
        currentAmpere = float32(values, 0x30);
        currentPower = float32(values, 0x32);
        lifeTimeExport = unsigned(values, 0x34, 4);
        lifeTimeImport = unsigned(values, 0x38, 4);
        maxEnergy = float32(values, 0x3C);
        availableEnergy = float32(values, 0x3E);
        loadedPercent = float32(values, 0x42);
        status = unsigned(values, 0x44, 2);
    }

    /**
     * 0 off, 1 standby, 2 init, 3 charge, 4 discharge, 5 fault, 6 preserve charge, 7 idle,
     * 10 power saving.
     */
    public long getStatus()
    {
        return status;
    }

    public double getRatedEnergy()
    {
        return ratedEnergy;
    }

    public double getCurrentVoltage()
    {
        return currentVoltage;
    }

    public double getCurrentAmpere()
    {
        return currentAmpere;
    }

    /**
     * W: positive when charging, negative when discharging.
     */
    public double getCurrentPower()
    {
        return currentPower;
    }

    public double getLifeTimeExport()
    {
        return lifeTimeExport;
    }

    public double getLifeTimeImport()
    {
        return lifeTimeImport;
    }

    public double getMaxEnergy()
    {
        return maxEnergy;
    }

    public double getAvailableEnergy()
    {
        return availableEnergy;
    }

    /**
     * State of energy in %.
     */
    public double getLoadedPercent()
    {
        return loadedPercent;
    }
}
