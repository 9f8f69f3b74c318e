/*
 * Client-side asynchronous counterpart of GwtSolarService, in the form GWT RPC requires for
 * proxies made with GWT.create: each method takes the same arguments plus a callback that gets the
 * result or the failure instead of a return value.
 */
package de.bramezo.solar.gwt;

import com.google.gwt.user.client.rpc.AsyncCallback;

import de.bramezo.solar.ConfigData;
import de.bramezo.solar.GraphData;
import de.bramezo.solar.OverviewData;

import java.time.LocalDate;

public interface GwtSolarServiceAsync
{
	void getOverviewData(LocalDate date, AsyncCallback<OverviewData> callback);

	void getConfigData(AsyncCallback<ConfigData> callback);

	/**
	 * Success carries no value here, only the fact that saving completed.
	 */
	void saveConfigData(ConfigData config, AsyncCallback<Void> callback);

	void getDailyPowerGraphData(LocalDate date, AsyncCallback<GraphData> callback);

	void getDailyBatteryGraphData(LocalDate date, AsyncCallback<GraphData> callback);

	void getDailyBatteryLoadGraphData(LocalDate date, AsyncCallback<GraphData> callback);
}
