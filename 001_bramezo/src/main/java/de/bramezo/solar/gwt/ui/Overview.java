/*
 * Shows the solar service's current values in four tables and three day graphs, with a bar to pick
 * the day. Each time the view is attached, onLoad starts a chain of timer calls to refresh. Each
 * call reloads the values, and every twelfth call also reloads the graphs; the chain stops once
 * run changes. Changing the day loads values and graphs at once. box builds each table with one
 * row per text key, and the values given to show must follow those rows in order, with the device
 * rows last.
 */
package de.bramezo.solar.gwt.ui;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.datepicker.client.DateBox;

import de.bramezo.gwt.AbstractAsyncCallback;
import de.bramezo.solar.BatteryData;
import de.bramezo.solar.DeviceData;
import de.bramezo.solar.GraphData;
import de.bramezo.solar.InverterData;
import de.bramezo.solar.MeterData;
import de.bramezo.solar.OverviewData;
import de.bramezo.solar.gwt.GwtSolarService;
import de.bramezo.solar.gwt.GwtSolarServiceAsync;
import de.bramezo.trizia.gwt.WorkbenchWindow;
import de.bramezo.util.format.ENumberFormat;
import de.bramezo.util.gwt.GWTUtilities;
import de.bramezo.util.gwt.Instantiatable;
import de.bramezo.util.timer.AbstractTimerTask;
import de.bramezo.util.timer.TimerFactory;

import java.time.LocalDate;
import java.util.Date;

/**
 * The current inverter, battery and meter values with their devices, the production of the chosen
 * day, its month and its year, and the day's graphs. While shown, it reloads the values every 5
 * seconds and the graphs every minute.
 */
public class Overview extends Composite implements Instantiatable
{
	/**
	 * Also the class name that WorkbenchWindow.addView passes to the plugins' Reflection to create
	 * this view.
	 */
	public static final String ID = "de.bramezo.solar.gwt.ui.Overview";

	/**
	 * Package-visible so Graph labels its value axis with the same format.
	 */
	static final ENumberFormat WHOLE = new ENumberFormat("#,##0");
	private static final ENumberFormat DECIMAL = ENumberFormat.getNumberInstance();
	private static final DateTimeFormat TIME = DateTimeFormat.getFormat("HH:mm:ss");
	private static final long REFRESH = 5000L;
	/**
	 * Graphs reload on every 12th refresh, so every 12 × 5 s = 60 s.
	 */
	private static final int GRAPH_REFRESHES = 12;
	/**
	 * Text keys of the device rows that box appends and withDevice fills, in this order.
	 */
	private static final String[] DEVICE = {"device.manufacturer", "device.model", "device.serialnumber", "device.version", "device.modbusId"};

	private GwtSolarServiceAsync service;
	private LocalDate day = LocalDate.now();
	private DateBox dateBox = new DateBox();
	private Grid production;
	private Grid inverter;
	private Grid battery;
	private Grid meter;
	private Graph powerGraph = new Graph(Localize.getString("graph.power"), "W");
	private Graph batteryGraph = new Graph(Localize.getString("graph.battery"), "W");
	private Graph loadGraph = new Graph(Localize.getString("graph.load"), "%");
	// Each showing starts a refresh run; a run ends when a newer one starts or the view is hidden.
	private int run;
	private int refreshes;
	/**
	 * Shared by all Callbacks: set on the first failure and cleared only by a successful value
	 * load.
	 */
	private boolean failed;

	public Overview()
	{
		service = GWT.create(GwtSolarService.class);
		GWTUtilities.prepareService((ServiceDefTarget) service, GwtSolarService.RELATIVE_SERVICE_PATH);
		FlowPanel panel = new FlowPanel();
		FlowPanel bar = new FlowPanel();
		bar.setStyleName("solar-Bar");
		bar.add(new Button("\u25c0", (ClickHandler) event -> setDay(day.plusDays(-1))));
		dateBox.setFormat(new DateBox.DefaultFormat(DateTimeFormat.getFormat("yyyy-MM-dd")));
		dateBox.addValueChangeHandler(event ->
		{
			Date date = event.getValue();
			if (date != null)
			{
				// Date counts years from 1900 and months from 0, so both are shifted to
				// LocalDate's calendar year and months 1 to 12.
				setDay(LocalDate.of(date.getYear() + 1900, date.getMonth() + 1, date.getDate()));
			}
		});
		dateBox.getElement().setId("overview-day");
		bar.add(dateBox);
		bar.add(new Button("\u25b6", (ClickHandler) event -> setDay(day.plusDays(1))));
		bar.add(new Button(Localize.getString("overview.today"), (ClickHandler) event -> setDay(LocalDate.now())));
		bar.add(new Button(Localize.getString("overview.settings"), (ClickHandler) event -> WorkbenchWindow.getInstance().addView(Settings.ID, false)));
		panel.add(bar);
		production = box(panel, false, "overview.production", "production.now", "production.day", "production.month", "production.year");
		inverter = box(panel, true, "overview.inverter", "inverter.status", "inverter.time", "inverter.acPower", "inverter.solarPower",
			"inverter.consumedPower", "inverter.dcVoltage", "inverter.dcAmpere", "inverter.acFrequence", "inverter.lifeTimePower");
		battery = box(panel, true, "overview.battery", "battery.status", "battery.loadedPercent", "battery.currentPower", "battery.currentVoltage",
			"battery.currentAmpere", "battery.availableEnergy", "battery.maxEnergy", "battery.ratedEnergy", "battery.lifeTimeImport",
			"battery.lifeTimeExport");
		meter = box(panel, true, "overview.meter", "meter.totalPower");
		panel.add(powerGraph);
		panel.add(batteryGraph);
		panel.add(loadGraph);
		// Passing false raises no value change event, so filling the box never loops back into
		// setDay.
		dateBox.setValue(toDate(day), false);
		initWidget(panel);
	}

	@Override
	protected void onLoad()
	{
		// Starting at 0 makes the first refresh of this run load the graphs too.
		refreshes = 0;
		// Incrementing run ends any timer chain still pending from an earlier attach.
		refresh(++run);
	}

	@Override
	protected void onUnload()
	{
		// The pending timer's refresh then sees a stale run and stops rescheduling.
		run++;
	}

	private void refresh(final int thisRun)
	{
		// A call from an ended run returns without scheduling, which ends its chain.
		if (thisRun != run)
		{
			return;
		}
		loadValues();
		// Post-increment: refreshes 0, 12 and 24 load the graphs; 1 to 11 load only the values.
		if (refreshes++ % GRAPH_REFRESHES == 0)
		{
			loadGraphs();
		}
		// Each call schedules the next one 5 s later, so a run keeps going until run changes.
		TimerFactory.getInstance().createTimer().schedule(new AbstractTimerTask()
		{
			@Override
			public void execute()
			{
				refresh(thisRun);
			}
		}, REFRESH);
	}

	private void setDay(LocalDate day)
	{
		this.day = day;
		dateBox.setValue(toDate(day), false);
		// Loads at once instead of waiting for the next refresh; the refresh cycle and its graph
		// count go on unchanged.
		loadValues();
		loadGraphs();
	}

	private void loadValues()
	{
		service.getOverviewData(day, new Callback<OverviewData>()
		{
			@Override
			public void onSuccess(OverviewData data)
			{
				failed = false;
				show(production, watts(data.getCurrentProduction()), kwh(data.getDailyProduction()), kwh(data.getMonthlyProduction()),
					kwh(data.getYearlyProduction()));
				InverterData i = data.getInverterData();
				// A missing inverter shows dashes in every row. The nine values match the nine
				// inverter keys, and withDevice adds the five device rows.
				show(inverter, i == null ? null : withDevice(i.getDevice(), i.getStatus() == null ? null : i.getStatus().name(), TIME.format(i.getCreationTime()),
					watts(i.getAcPower()), watts(i.getSolarPower()), watts(i.getConsumedPower()), DECIMAL.format(i.getDcVoltage()) + " V",
					DECIMAL.format(i.getDcAmpere()) + " A", DECIMAL.format(i.getAcFrequence()) + " Hz", kwh(i.getLifeTimePower())));
				BatteryData b = data.getBatteryData();
				show(battery, b == null ? null : withDevice(b.getDevice(), b.getStatus() == null ? null : b.getStatus().name(), DECIMAL.format(b.getLoadedPercent()) + " %",
					watts(b.getCurrentPower()), DECIMAL.format(b.getCurrentVoltage()) + " V", DECIMAL.format(b.getCurrentAmpere()) + " A",
					WHOLE.format(b.getAvailableEnergy()) + " Wh", WHOLE.format(b.getMaxEnergy()) + " Wh", WHOLE.format(b.getRatedEnergy()) + " Wh",
					kwh(b.getLifeTimeImport()), kwh(b.getLifeTimeExport())));
				MeterData m = data.getMeterData();
				show(meter, m == null ? null : withDevice(m.getDevice(), watts(m.getTotalPower())));
			}
		});
	}

	private void loadGraphs()
	{
		service.getDailyPowerGraphData(day, new Callback<GraphData>()
		{
			@Override
			public void onSuccess(GraphData data)
			{
				// Today's and yesterday's maximum are drawn as reference lines when they are above
				// 0.
				powerGraph.show(data, data.getTodayMax(), Localize.getString("graph.todayMax"), data.getYesterdayMax(),
					Localize.getString("graph.yesterdayMax"));
			}
		});
		service.getDailyBatteryGraphData(day, new Callback<GraphData>()
		{
			@Override
			public void onSuccess(GraphData data)
			{
				batteryGraph.show(data, 0, null, 0, null);
			}
		});
		service.getDailyBatteryLoadGraphData(day, new Callback<GraphData>()
		{
			@Override
			public void onSuccess(GraphData data)
			{
				// The 100 % line also keeps the axis at least up to 100.
				loadGraph.show(data, 100, "100 %", 0, null);
			}
		});
	}

	/**
	 * A titled table of the values named by the keys, followed by the rows of a device if wanted.
	 */
	private static Grid box(FlowPanel panel, boolean device, String title, String... keys)
	{
		FlowPanel box = new FlowPanel();
		box.setStyleName("solar-Box");
		Label label = new Label(Localize.getString(title));
		label.setStyleName("solar-BoxTitle");
		box.add(label);
		// Example: the inverter's 9 keys plus 5 device rows give 14 rows.
		int rows = device ? keys.length + DEVICE.length : keys.length;
		Grid grid = new Grid(rows, 2);
		for (int i = 0; i < rows; i++)
		{
			grid.setText(i, 0, Localize.getString(i < keys.length ? keys[i] : DEVICE[i - keys.length]));
		}
		// A null values array fills every row with a dash until data arrives.
		show(grid, null);
		box.add(grid);
		panel.add(box);
		return grid;
	}

	/**
	 * Null values show as dashes.
	 */
	private static void show(Grid grid, String... values)
	{
		for (int i = 0; i < grid.getRowCount(); i++)
		{
			// values must have at least as many entries as the grid has rows, or indexing past its
			// end throws.
			grid.setText(i, 1, values == null || values[i] == null ? "\u2013" : values[i]);
		}
	}

	private static String[] withDevice(DeviceData device, String... values)
	{
		String[] all = new String[values.length + DEVICE.length];
		System.arraycopy(values, 0, all, 0, values.length);
		// With no device the five slots stay null and show as dashes.
		if (device != null)
		{
			all[values.length] = device.getManufacturer();
			all[values.length + 1] = device.getModel();
			all[values.length + 2] = device.getSerialnumber();
			all[values.length + 3] = device.getVersion();
			all[values.length + 4] = String.valueOf(device.getModbusId());
		}
		return all;
	}

	private static String watts(double value)
	{
		return WHOLE.format(value) + " W";
	}

	private static String kwh(double wattHours)
	{
		// Example: 12345 Wh becomes 12.345 before formatting.
		return DECIMAL.format(wattHours / 1000) + " kWh";
	}

	private static Date toDate(LocalDate day)
	{
		// Midnight in the browser's time zone; Date counts years from 1900 and months from 0.
		return new Date(day.getYear() - 1900, day.getMonthValue() - 1, day.getDayOfMonth());
	}

	/**
	 * The refresh keeps calling; a failure is shown once until a call succeeds again.
	 */
	private abstract class Callback<T> extends AbstractAsyncCallback<T>
	{
		@Override
		public void onFailure(Throwable caught)
		{
			// Only the first failure since the last successful value load goes to the base
			// callback, although calls keep coming every 5 s.
			if (!failed)
			{
				failed = true;
				super.onFailure(caught);
			}
		}
	}
}
