/*
 * Server side of GwtSolarService. Each method obtains a remote SolarService instance, forwards the
 * same call with the same argument, and releases the instance with RemoteCall.dispose. Any
 * exception from obtaining, calling or disposing is handed to the inherited handleException
 * together with a message naming the operation. The read methods start their result at null, so
 * the client gets null whenever the call fails and handleException returns instead of throwing.
 */
package de.bramezo.solar.gwt.service;

import de.bramezo.authentication.gwt.AbstractGwtServiceImpl;
import de.bramezo.log.Log;
import de.bramezo.remotecall.RemoteCall;
import de.bramezo.remotecall.ServiceUtilities;
import de.bramezo.solar.ConfigData;
import de.bramezo.solar.GraphData;
import de.bramezo.solar.OverviewData;
import de.bramezo.solar.gwt.GwtSolarService;
import de.bramezo.solar.rcp.SolarService;
import de.bramezo.util.RemoteException;

import java.time.LocalDate;

public class GwtSolarServiceImpl extends AbstractGwtServiceImpl implements GwtSolarService
{
	private static final Log LOG = Log.getLogger(GwtSolarServiceImpl.class);

	@Override
	public OverviewData getOverviewData(LocalDate date) throws RemoteException
	{
		// Remains null unless service.getOverviewData returns normally.
		OverviewData data = null;
		try
		{
			// A new remote instance is obtained for every request rather than kept in a field, so
			// requests share no service state here.
			SolarService service = ServiceUtilities.getRemoteInstance(SolarService.class);
			data = service.getOverviewData(date);
			// Runs only after the remote call has returned, so the result is already held in data.
			RemoteCall.dispose(service);
		}
		catch (Exception e)
		{
			// handleException receives both the operation's message and the original cause.
			handleException("Error while loading Data", e);
		}
		return data;
	}

	@Override
	public ConfigData getConfigData() throws RemoteException
	{
		ConfigData data = null;
		try
		{
			SolarService service = ServiceUtilities.getRemoteInstance(SolarService.class);
			data = service.getConfigData();
			RemoteCall.dispose(service);
		}
		catch (Exception e)
		{
			handleException("Error while loading Config", e);
		}
		return data;
	}

	@Override
	public GraphData getDailyPowerGraphData(LocalDate date) throws RemoteException
	{
		GraphData data = null;
		try
		{
			SolarService service = ServiceUtilities.getRemoteInstance(SolarService.class);
			data = service.getDailyPowerGraphData(date);
			RemoteCall.dispose(service);
		}
		catch (Exception e)
		{
			handleException("Error while loading GraphData", e);
		}
		return data;
	}
	
	/**
	 * Same pattern as getDailyPowerGraphData; only the remote method called differs.
	 */
	@Override
	public GraphData getDailyBatteryGraphData(LocalDate date) throws RemoteException
	{
		GraphData data = null;
		try
		{
			SolarService service = ServiceUtilities.getRemoteInstance(SolarService.class);
			data = service.getDailyBatteryGraphData(date);
			RemoteCall.dispose(service);
		}
		catch (Exception e)
		{
			handleException("Error while loading GraphData", e);
		}
		return data;
	}

	@Override
	public GraphData getDailyBatteryLoadGraphData(LocalDate date) throws RemoteException
	{
		GraphData data = null;
		try
		{
			SolarService service = ServiceUtilities.getRemoteInstance(SolarService.class);
			data = service.getDailyBatteryLoadGraphData(date);
			RemoteCall.dispose(service);
		}
		catch (Exception e)
		{
			handleException("Error while loading GraphData", e);
		}
		return data;
	}


	@Override
	public void saveConfigData(ConfigData config) throws RemoteException
	{
		// Same pattern as the read methods, but there is no result, so a failure only reaches
		// handleException.
		try
		{
			SolarService service = ServiceUtilities.getRemoteInstance(SolarService.class);
			service.saveConfigData(config);
			RemoteCall.dispose(service);
		}
		catch (Exception e)
		{
			handleException("Error while saving Config", e);
		}
	}

}
