/*
 * Captures one inverter reading: an operating status, DC voltage and current, several power
 * values, AC frequency and a lifetime total, plus an identifier and timestamp fixed at
 * construction. The nested status enum turns integer codes into constants by ordinal, falling back
 * to Unknown.
 */
package de.bramezo.solar;

import de.bramezo.util.GUID;

import java.io.Serializable;
import java.util.Date;

public class InverterData implements Serializable
{
    /**
     * Each instance gets a fresh identifier; no getter or setter for it is declared here.
     */
    private GUID id = new GUID();
    /**
     * Set to the current time when the object is built and, lacking a setter, not changed
     * afterwards through this class.
     */
    private Date creationTime = new Date();
    private DeviceData device;
    private InverterStatus status;
    private double dcVoltage;
    private double dcAmpere;
    private double acPower;
    private double solarPower;
    private double consumedPower;
    private double acFrequence;
    private double lifeTimePower;

    /**
     * Declaration order fixes the ordinals that getStatus(int) matches, so reordering or inserting
     * constants changes which integer code maps to which status.
     */
    public static enum InverterStatus
    {
        Unknown,
        Off,
        Sleeping,
        WakeUp,
        ON_Power,
        Production,
        ShuttingDown,
        Fault,
        Maintenance;

        /**
         * Scans values() for a matching ordinal instead of indexing the array, so out-of-range
         * codes return Unknown rather than throwing; for example 5 yields Production, while -1 or
         * 9 yield Unknown.
         */
        public static InverterStatus getStatus(int ordinal)
        {
            InverterStatus status = InverterStatus.Unknown;
            for (InverterStatus st : InverterStatus.values())
            {
                if (st.ordinal() == ordinal)
                {
                    status = st;
                    break;
                }
            }
            return status;
        }
    }

    public InverterStatus getStatus()
    {
        return status;
    }

    public void setStatus(InverterStatus status)
    {
        this.status = status;
    }

    public double getDcVoltage()
    {
        return dcVoltage;
    }

    public void setDcVoltage(double dcVoltage)
    {
        this.dcVoltage = dcVoltage;
    }

    public double getDcAmpere()
    {
        return dcAmpere;
    }

    public void setDcAmpere(double dcAmpere)
    {
        this.dcAmpere = dcAmpere;
    }

    public double getAcPower()
    {
        return acPower;
    }

    public void setAcPower(double acPower)
    {
        this.acPower = acPower;
    }

    public double getAcFrequence()
    {
        return acFrequence;
    }

    public void setAcFrequence(double acFrequence)
    {
        this.acFrequence = acFrequence;
    }

    public double getLifeTimePower()
    {
        return lifeTimePower;
    }

    public void setLifeTimePower(double lifeTimePower)
    {
        this.lifeTimePower = lifeTimePower;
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

    public double getSolarPower()
    {
        return solarPower;
    }

    public void setSolarPower(double solarPower)
    {
        this.solarPower = solarPower;
    }

    public double getConsumedPower()
    {
        return consumedPower;
    }

    public void setConsumedPower(double consumedPower)
    {
        this.consumedPower = consumedPower;
    }

}
