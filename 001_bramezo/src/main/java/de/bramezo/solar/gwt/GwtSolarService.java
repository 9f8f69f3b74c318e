/*
 * Declares the synchronous GWT RPC contract of the solar web client. It reads overview data and
 * three kinds of daily graph data for a given date, and it reads and saves the configuration.
 * Every call can fail with RemoteException.
 */
package de.bramezo.solar.gwt;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import de.bramezo.solar.ConfigData;
import de.bramezo.solar.GraphData;
import de.bramezo.solar.OverviewData;
import de.bramezo.util.RemoteException;

import java.time.LocalDate;

@RemoteServiceRelativePath( "GwtSolarService" )
public interface GwtSolarService extends RemoteService
{
	/**
	 * Same path as the annotation above; Application hands it to GWTUtilities.prepareService when
	 * binding the client proxy.
	 */
	public static final String RELATIVE_SERVICE_PATH = "GwtSolarService";
	
	public OverviewData getOverviewData(LocalDate date) throws RemoteException;
	public ConfigData getConfigData() throws RemoteException;
	
	public void saveConfigData(ConfigData config) throws RemoteException;
	public GraphData getDailyPowerGraphData(LocalDate date) throws RemoteException;
	public GraphData getDailyBatteryGraphData(LocalDate date) throws RemoteException;
	public GraphData getDailyBatteryLoadGraphData(LocalDate date) throws RemoteException;
}
