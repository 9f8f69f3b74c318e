/*
 * Holds one battery reading for a read cycle as a mutable bean. The id is generated at
 * construction, the creation time comes from the caller's constructor argument, and each measured
 * value has a getter and setter pair. The nested enum turns the inverter's integer status code
 * into a constant and falls back to Unknown for any code it does not list.
 */
package de.bramezo.solar;

import de.bramezo.util.GUID;

import java.io.Serializable;
import java.util.Date;

/**
 * Snapshot of the battery per read cycle. Powers are in W (currentPower positive when charging,
 * negative when discharging), energies in Wh, loadedPercent is the state of energy in %.
 */
public class BatteryData implements Serializable
{
    /**
     * Generated for each instance, so every snapshot has its own id before it is stored; no setter
     * changes it.
     */
    private GUID id = new GUID();
    /**
     * No setter: only the public constructor assigns it.
     */
    private Date creationTime;
    private DeviceData device;
    private BatteryStatus status;
    private double availableEnergy;
    private double currentAmpere;
    private double currentVoltage;
    private double currentPower;
    private double lifeTimeExport;
    private double lifeTimeImport;
    private double loadedPercent;
    private double maxEnergy;
    private double ratedEnergy;

    /**
     * The battery status codes as the inverter reports them.
     */
    public static enum BatteryStatus
    {
        Off(0),
        Standby(1),
        Init(2),
        Charge(3),
        Discharge(4),
        Fault(5),
        PreserveCharge(6),
        Idle(7),
        /**
         * Codes 8 and 9 are not listed, so getStatus maps them to Unknown.
         */
        PowerSaving(10),
        /**
         * Its own code, -1, is also matched by the loop, so getStatus(-1) returns Unknown as well.
         */
        Unknown(-1);

        private int code;

        private BatteryStatus(int code)
        {
            this.code = code;
        }

        /**
         * Maps a status code to its constant. An unknown code yields Unknown, never null.
         */
        public static BatteryStatus getStatus(int code)
        {
            // Linear scan in declaration order. The codes are distinct, so at most one constant
            // matches; for example, 3 gives Charge.
            for (BatteryStatus st : BatteryStatus.values())
            {
                if (st.code == code)
                {
                    return st;
                }
            }
            return Unknown;
        }
    }

    /**
     * Nothing in this class calls it; it leaves the creation time null and the measured values at
     * zero, with only the id set.
     */
    @SuppressWarnings("unused")
    private BatteryData()
    {
    }

    /**
     * The caller supplies the timestamp. It is not taken from the clock.
     */
    public BatteryData(Date creation)
    {
        // Keeps the given Date reference itself, and a null argument leaves the time null.
        this.creationTime = creation;
    }

    public GUID getId()
    {
        return id;
    }

    public Date getCreationTime()
    {
        return creationTime;
    }

    public DeviceData getDevice()
    {
        return device;
    }

    public void setDevice(DeviceData device)
    {
        this.device = device;
    }

    public BatteryStatus getStatus()
    {
        return status;
    }

    public void setStatus(BatteryStatus status)
    {
        this.status = status;
    }

    public double getAvailableEnergy()
    {
        return availableEnergy;
    }

    public void setAvailableEnergy(double availableEnergy)
    {
        this.availableEnergy = availableEnergy;
    }

    public double getCurrentAmpere()
    {
        return currentAmpere;
    }

    public void setCurrentAmpere(double currentAmpere)
    {
        this.currentAmpere = currentAmpere;
    }

    public double getCurrentVoltage()
    {
        return currentVoltage;
    }

    public void setCurrentVoltage(double currentVoltage)
    {
        this.currentVoltage = currentVoltage;
    }

    public double getCurrentPower()
    {
        return currentPower;
    }

    public void setCurrentPower(double currentPower)
    {
        // Stored unchanged with its sign; nothing here checks it against ampere times voltage.
        this.currentPower = currentPower;
    }

    public double getLifeTimeExport()
    {
        return lifeTimeExport;
    }

    public void setLifeTimeExport(double lifeTimeExport)
    {
        this.lifeTimeExport = lifeTimeExport;
    }

    public double getLifeTimeImport()
    {
        return lifeTimeImport;
    }

    public void setLifeTimeImport(double lifeTimeImport)
    {
        this.lifeTimeImport = lifeTimeImport;
    }

    public double getLoadedPercent()
    {
        return loadedPercent;
    }

    public void setLoadedPercent(double loadedPercent)
    {
        // No range check: values outside 0 to 100 are stored as given.
        this.loadedPercent = loadedPercent;
    }

    public double getMaxEnergy()
    {
        return maxEnergy;
    }

    public void setMaxEnergy(double maxEnergy)
    {
        this.maxEnergy = maxEnergy;
    }

    public double getRatedEnergy()
    {
        return ratedEnergy;
    }

    public void setRatedEnergy(double ratedEnergy)
    {
        this.ratedEnergy = ratedEnergy;
    }

}
