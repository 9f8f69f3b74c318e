package de.bramezo.solar;

import de.bramezo.util.GUID;

import java.io.Serializable;

/**
 * One physical device (inverter, battery, meter) read over Modbus. Devices are looked up by
 * manufacturer, version, serialnumber and model, so these field names are queried by name.
 */
public class DeviceData implements Serializable
{
    private GUID id = new GUID();
    private String manufacturer;
    private String model;
    private String version;
    private String serialnumber;
    private int modbusId;

    public DeviceData()
    {
    }

    public GUID getId()
    {
        return id;
    }

    public String getManufacturer()
    {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer)
    {
        this.manufacturer = manufacturer;
    }

    public String getModel()
    {
        return model;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getSerialnumber()
    {
        return serialnumber;
    }

    public void setSerialnumber(String serialnumber)
    {
        this.serialnumber = serialnumber;
    }

    public int getModbusId()
    {
        return modbusId;
    }

    public void setModbusId(int modbusId)
    {
        this.modbusId = modbusId;
    }

}
