/*
 * Records a meter's total power reading with a generated identifier, the device it came from and a
 * creation time supplied by the caller.
 */
package de.bramezo.solar;

import de.bramezo.util.GUID;

import java.io.Serializable;
import java.util.Date;

public class MeterData implements Serializable
{
    private GUID id = new GUID();
    private Date creationTime;
    private DeviceData device;
    private double totalPower;

    /**
     * Private and argument-free, it leaves creationTime null and stops other classes from creating
     * a meter reading without a timestamp.
     */
    @SuppressWarnings("unused")
    private MeterData()
    {
    }

    public MeterData(Date creation)
    {
        this.creationTime = creation;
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

    public GUID getId()
    {
        return id;
    }

    public double getTotalPower()
    {
        return totalPower;
    }

    public void setTotalPower(double totalPower)
    {
        this.totalPower = totalPower;
    }

}
