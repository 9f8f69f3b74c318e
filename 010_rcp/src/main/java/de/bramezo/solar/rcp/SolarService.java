/*
 * Declares the operations for fetching per-day overview data, reading and saving configuration,
 * and fetching three kinds of daily graph data.
 */
package de.bramezo.solar.rcp;

import de.bramezo.solar.ConfigData;
import de.bramezo.solar.GraphData;
import de.bramezo.solar.OverviewData;
import de.bramezo.util.RemoteException;

import java.time.LocalDate;

public interface SolarService
{
    /**
     * Unlike the save and graph methods, both getters declare no RemoteException.
     */
    public OverviewData getOverviewData(LocalDate date);
    public ConfigData getConfigData();

    public void saveConfigData(ConfigData configData) throws RemoteException;

    public GraphData getDailyPowerGraphData(LocalDate date) throws  RemoteException;
    public GraphData getDailyBatteryGraphData(LocalDate date) throws RemoteException;
    GraphData getDailyBatteryLoadGraphData(LocalDate date) throws RemoteException;
}
