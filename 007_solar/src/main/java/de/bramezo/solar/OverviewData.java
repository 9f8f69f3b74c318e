/*
 * Bundles the latest inverter, battery and meter readings with current, daily, monthly and yearly
 * production figures into one object. Every field is filled through its own setter; nothing here
 * computes the production totals from the readings, so callers must keep them consistent.
 */
package de.bramezo.solar;

import java.io.Serializable;

public class OverviewData implements Serializable
{
    /**
     * These references stay null until their setters run, so readers must handle a missing
     * inverter, battery or meter snapshot.
     */
    private InverterData inverterData;
    private BatteryData batteryData;
    private MeterData meterData;
    /**
     * These four figures default to 0.0 until set, which cannot be told apart from a real zero
     * production.
     */
    private double currentProduction;
    private double dailyProduction;
    private double monthlyProduction;
    private double yearlyProduction;

    public InverterData getInverterData()
    {
        return inverterData;
    }

    public void setInverterData(InverterData inverterData)
    {
        this.inverterData = inverterData;
    }

    public double getDailyProduction()
    {
        return dailyProduction;
    }

    public void setDailyProduction(double dailyProduction)
    {
        this.dailyProduction = dailyProduction;
    }

    public double getMonthlyProduction()
    {
        return monthlyProduction;
    }

    public void setMonthlyProduction(double monthlyProduction)
    {
        this.monthlyProduction = monthlyProduction;
    }

    public double getYearlyProduction()
    {
        return yearlyProduction;
    }

    public void setYearlyProduction(double yearlyProduction)
    {
        this.yearlyProduction = yearlyProduction;
    }

    public double getCurrentProduction()
    {
        return currentProduction;
    }

    public void setCurrentProduction(double currentProduction)
    {
        this.currentProduction = currentProduction;
    }

    public BatteryData getBatteryData()
    {
        return batteryData;
    }

    public void setBatteryData(BatteryData batteryData)
    {
        this.batteryData = batteryData;
    }

    public MeterData getMeterData()
    {
        return meterData;
    }

    public void setMeterData(MeterData meterData)
    {
        this.meterData = meterData;
    }

}
