package de.bramezo.solar;

import java.io.Serializable;
import java.util.Date;

/**
 * One point of a day graph: a stored sample's time and value.
 */
public class GraphEntry implements Serializable
{
    private double value;
    private Date time;

    public GraphEntry()
    {
    }

    public double getValue()
    {
        return value;
    }

    public void setValue(double value)
    {
        this.value = value;
    }

    public Date getTime()
    {
        return time;
    }

    public void setTime(Date time)
    {
        this.time = time;
    }

}
