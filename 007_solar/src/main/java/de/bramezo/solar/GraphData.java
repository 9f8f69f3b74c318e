/*
 * Collects graph points in order and tracks the highest- and lowest-valued entries as add receives
 * them; the yesterday and today peaks are separate values set by callers.
 */
package de.bramezo.solar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GraphData implements Serializable
{
    private List<GraphEntry> data = new ArrayList<GraphEntry>();
    private GraphEntry maximum;
    private GraphEntry minimum;

    private double yesterdayMax;
    private double todayMax;

    /**
     * Returns the live list, so entries added to it directly skip the maximum and minimum tracking
     * done by add.
     */
    public List<GraphEntry> getData()
    {
        return data;
    }

    public void add(GraphEntry entry)
    {
        data.add(entry);
        // Strict comparisons keep the earlier entry on ties: adding values 5, 7, 7 leaves maximum
        // at the first 7 and minimum at 5.
        if (getMaximum() == null || getMaximum().getValue() < entry.getValue())
            maximum = entry;
        if (getMinimum() == null || getMinimum().getValue() > entry.getValue())
            minimum = entry;
    }

    public GraphEntry getMaximum()
    {
        return maximum;
    }

    public double getYesterdayMax()
    {
        return yesterdayMax;
    }

    public void setYesterdayMax(double yesterdayMax)
    {
        this.yesterdayMax = yesterdayMax;
    }

    public double getTodayMax()
    {
        return todayMax;
    }

    public void setTodayMax(double todayMax)
    {
        this.todayMax = todayMax;
    }

    public GraphEntry getMinimum()
    {
        return minimum;
    }

}
