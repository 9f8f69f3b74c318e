/*
 * Polls a SolarEdge inverter, battery and meter over Modbus TCP through a local proxy, derives
 * solar and consumed power, and stores one snapshot per minute. It also answers remote calls for
 * overview figures, daily graphs and the inverter connection settings. The reader callback writes
 * the lastInverterData, lastBatteryData and lastMeterData fields and the daily peaks, and the
 * service methods read them. The constructor fills the last* fields with placeholders before init
 * starts the reader, because the callback and handleMaxValues compare against lastInverterData.
 */
package de.bramezo.solar.rcp.service;

import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.log.Log;
import de.bramezo.modbus.IntervalReader;
import de.bramezo.modbus.ModbusTCPClient;
import de.bramezo.modbus.ModbusTCPProxyClient;
import de.bramezo.modbus.ModbusTCPProxyServer;
import de.bramezo.modbus.solaredge.SolarEdgeBatteryHandler;
import de.bramezo.modbus.solaredge.SolarEdgeInverterHandler;
import de.bramezo.modbus.solaredge.SolarEdgeMeterHandler;
import de.bramezo.opa.ComplexCondition;
import de.bramezo.opa.Condition;
import de.bramezo.opa.ConditionGroup;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.Operator;
import de.bramezo.opa.PersistenceException;
import de.bramezo.remotecall.DefaultClientHandler;
import de.bramezo.solar.BatteryData;
import de.bramezo.solar.ConfigData;
import de.bramezo.solar.DeviceData;
import de.bramezo.solar.GraphData;
import de.bramezo.solar.GraphEntry;
import de.bramezo.solar.InverterData;
import de.bramezo.solar.MeterData;
import de.bramezo.solar.OverviewData;
import de.bramezo.solar.rcp.SolarService;
import de.bramezo.util.RemoteException;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class SolarServiceImpl extends DefaultClientHandler implements SolarService
{
	private static final Log LOG = Log.getLogger(SolarServiceImpl.class);
	
	/**
	 * Most recent readings, replaced together at the end of each afterRead and returned as-is by
	 * getOverviewData.
	 */
	private InverterData lastInverterData;
	private BatteryData lastBatteryData;
	private MeterData lastMeterData;

	/**
	 * Peak AC power of the current and previous day, loaded from and written back to configuration
	 * keys so they survive a restart.
	 */
	private double todayMax;
	private double yesterdayMax;
	/**
	 * Created only when the DEBUG system property is absent; in debug mode it stays null and
	 * proxyClient talks to host "server" instead.
	 */
	private ModbusTCPProxyServer proxy;
	private ModbusTCPProxyClient proxyClient;

	/**
	 * The placeholder battery and meter records share the inverter placeholder's creation time,
	 * and init runs last so the reader callback finds a non-null lastInverterData.
	 */
	public SolarServiceImpl()
	{
		lastInverterData = new InverterData();
		lastBatteryData = new BatteryData(lastInverterData.getCreationTime());
		lastMeterData = new MeterData(lastInverterData.getCreationTime());
		init();
	}
	
	private void init()
	{
		Configuration conf = ConfigurationFactory.getApplicationConfiguration();
		// Missing keys default to "0"; a stored value that is not a number makes parseDouble throw
		// out of the constructor.
		String value = conf.getString("inverter.today.max", "0");
		todayMax = Double.parseDouble(value);
		value = conf.getString("inverter.yesterday.max", "0");
		yesterdayMax = Double.parseDouble(value);
		String inverter = conf.getString("inverter.host");
		int port = conf.getInt("inverter.port", 65000);
		boolean debug = System.getProperty("DEBUG") != null;
		if(!debug)
		{
			final ModbusTCPClient client = new ModbusTCPClient(inverter, port);
			// The proxy server listens on port 1502 and is given the inverter client; proxyClient
			// always targets port 1502, on localhost normally or on "server" in debug mode.
			proxy = new ModbusTCPProxyServer(client, 1502); 
		}
		proxyClient = new ModbusTCPProxyClient(debug ? "server" : "localhost", 1502);
		try
		{
			if(inverter != null && inverter.length() > 5)
			{
				if(!debug)
				{
					proxy.connect();
				}
				proxyClient.connect();
			}
		}
		catch(Exception e)
		{
			LOG.error("", e);
		}
		// The anonymous inverter handler reads the battery and meter handlers' getters in its
		// afterRead, so all three handlers are registered on this one reader.
		IntervalReader reader = new IntervalReader(proxyClient, 3);
		SolarEdgeBatteryHandler batteryHandler = new SolarEdgeBatteryHandler();
		SolarEdgeMeterHandler meterHandler = new SolarEdgeMeterHandler(1);
		reader.addHandler(batteryHandler);
		reader.addHandler(meterHandler);
		reader.addHandler(new SolarEdgeInverterHandler() {

			// Minute of the last store, set at construction, so the first snapshot is written only
			// after the wall-clock minute first changes.
			private int minute = new Date().getMinutes();
			@Override
			public void afterRead()
			{
				super.afterRead();
				// Battery and meter records take the inverter record's creation time, so the three
				// stored rows of one snapshot share a timestamp.
				InverterData data = getInverterData(this);
				BatteryData batteryData = getBatteryData(batteryHandler, data.getCreationTime());
				MeterData meterData = getMeterData(meterHandler, data.getCreationTime());
				// Discard implausible AC power values reported without DC current
				if(data.getDcAmpere() <= 0.0
					&& data.getAcPower() > 1000.0 * lastInverterData.getAcPower())
				{
					data.setAcPower(0.0);
				}
				double solarPower = 0.0;
				// Default for states other than ON_Power and Production: AC minus meter minus
				// battery, e.g. AC 2000, meter -500, battery 300 gives 2000 + 500 - 300 = 2200.
				double consumedPower = data.getAcPower() - meterData.getTotalPower() - batteryData.getCurrentPower();
				// While producing, solar power is AC plus battery power plus meter power when
				// positive, e.g. AC 3000, battery 500, meter 200 gives 3700, and consumed becomes
				// 3000 - 200 = 2800.
				if(data.getStatus() == InverterData.InverterStatus.ON_Power
					|| data.getStatus() == InverterData.InverterStatus.Production)
				{
					solarPower = data.getAcPower() + batteryData.getCurrentPower();
					if(meterData.getTotalPower() > 0.0)
					{
						solarPower += meterData.getTotalPower();
					}
					// A non-positive sum or an AC value below 0.01 counts as no production: solar
					// is zeroed and consumption is -battery - meter, e.g. battery -800, meter -200
					// gives 1000.
					if(!(solarPower <= 0.0) && !(data.getAcPower() < 0.01))
					{
						consumedPower = data.getAcPower() - meterData.getTotalPower();
					}
					else
					{
						consumedPower = -batteryData.getCurrentPower() - meterData.getTotalPower();
						solarPower = 0.0;
					}
					if(batteryData.getCurrentPower() < 0.0)
					{
					}
				}
				data.setSolarPower(solarPower);
				data.setConsumedPower(consumedPower);
				System.out.println("Verbrauch: " + consumedPower);
				System.out.println("Solar Power: " + solarPower);
				int currentMinute = new Date().getMinutes();
				// Only the first reading in a new wall-clock minute is stored; readings in between
				// just update the last* fields and peaks.
				if(minute != currentMinute)
				{
					minute = currentMinute;
					EntityManager em = EntityManager.getDefaultEntityManager();
					try
					{
						em.startTransaction();
						// All three rows go into one transaction; on failure handleException rolls
						// back and its RemoteException is only logged, so polling keeps running.
						em.store(data, Integer.MAX_VALUE);
						em.store(batteryData, Integer.MAX_VALUE);
						em.store(meterData, Integer.MAX_VALUE);
						em.closeTransaction();
					}
					catch(Exception ex)
					{
						try
						{
							handleException("Unable to store InverterData Data", ex);
						}
						catch (RemoteException e)
						{
							LOG.error("", e);
						}
					}
				}
				// Must run before lastInverterData is replaced, since the day-change check
				// compares the previous creation time with this one.
				handleMaxValues(data);
				lastInverterData = data;
				lastBatteryData = batteryData;
				lastMeterData = meterData;
			}
			// Measurement fields are copied only when the battery status is not Off; otherwise
			// they keep the new record's defaults, while the device identity is always resolved.
			private BatteryData getBatteryData(SolarEdgeBatteryHandler batteryHandler, Date creation)
			{
				BatteryData data = new BatteryData(creation);
				data.setStatus(BatteryData.BatteryStatus.getStatus((int)batteryHandler.getStatus()));
				if(false == data.getStatus().equals(BatteryData.BatteryStatus.Off))
				{
					data.setAvailableEnergy(batteryHandler.getAvailableEnergy());
					data.setCurrentAmpere(batteryHandler.getCurrentAmpere());
					data.setCurrentVoltage(batteryHandler.getCurrentVoltage());
					data.setCurrentPower(batteryHandler.getCurrentPower());
					data.setLifeTimeExport(batteryHandler.getLifeTimeExport());
					data.setLifeTimeImport(batteryHandler.getLifeTimeImport());
					data.setLoadedPercent(batteryHandler.getLoadedPercent());
					data.setMaxEnergy(batteryHandler.getMaxEnergy());
					data.setRatedEnergy(batteryHandler.getRatedEnergy());
				}
				DeviceData device = new DeviceData();
				device.setManufacturer(batteryHandler.getManufacturer());
				device.setModbusId(batteryHandler.getModbusId());
				device.setModel(batteryHandler.getModel());
				device.setSerialnumber(batteryHandler.getSerialnumber());
				device.setVersion(batteryHandler.getVersion());
				// Looked up on every poll, so each device maps to one stored DeviceData row after
				// the first cycle.
				device = getOrCreateDeviceData(device);
				data.setDevice(device);
				return data;
			}

			private MeterData getMeterData(SolarEdgeMeterHandler meterHandler, Date creation)
			{
				MeterData data = new MeterData(creation);
				data.setTotalPower(meterHandler.getTotalPower());
				DeviceData device = new DeviceData();
				device.setManufacturer(meterHandler.getManufacturer());
				device.setModbusId(meterHandler.getModbusId());
				device.setModel(meterHandler.getModel());
				device.setSerialnumber(meterHandler.getSerialnumber());
				device.setVersion(meterHandler.getVersion());
				device = getOrCreateDeviceData(device);
				data.setDevice(device);
				return data;
			}

			protected InverterData getInverterData(SolarEdgeInverterHandler inverter)
			{
				InverterData data = new InverterData();
				data.setAcFrequence(inverter.getAcFrequence());
				data.setAcPower(inverter.getAcPower());

				data.setDcAmpere(inverter.getDcAmpere());
				data.setDcVoltage(inverter.getDcVoltage());
				data.setLifeTimePower(inverter.getLifeTimePower());
				// The handler's status is converted by ordinal, so InverterStatus.getStatus has to
				// accept the handler enum's constant order.
				data.setStatus(InverterData.InverterStatus.getStatus(inverter.getStatus().ordinal()));
				
				DeviceData device = new DeviceData();
				device.setManufacturer(inverter.getManufacturer());
				device.setModbusId(inverter.getModbusId());
				device.setModel(inverter.getModel());
				device.setSerialnumber(inverter.getSerialnumber());
				device.setVersion(inverter.getVersion());
				device = getOrCreateDeviceData(device);
				data.setDevice(device);
				return data;
			}
		});
		reader.start();
	}

	/**
	 * Tracks the daily AC peak. Each new peak is written to the configuration at once. After a
	 * restart, the placeholder carries the construction time, so a same-day first reading keeps
	 * the loaded todayMax.
	 */
	protected void handleMaxValues(InverterData data)
	{
		Configuration conf = ConfigurationFactory.getApplicationConfiguration();
		// A new day is detected by a change in day-of-month. Today's peak then becomes yesterday's,
		// also in the configuration, and is reset to 0.
		if(lastInverterData.getCreationTime().getDate() != data.getCreationTime().getDate())
		{
			conf.setString("inverter.yesterday.max", ""+todayMax);
			yesterdayMax = todayMax;
			todayMax = 0;
		}
		if(todayMax < data.getAcPower())
		{
			todayMax = data.getAcPower();
			conf.setString("inverter.today.max", ""+todayMax);
		}
	}

	/**
	 * Current values come from the last readings whatever the date. Daily, monthly and yearly
	 * production are the lifetime counter's rise between the first and last stored inverter rows
	 * of each period, e.g. 120000 to 120850 gives 850, and each figure is set only when both rows
	 * were found.
	 */
	@Override
	public OverviewData getOverviewData(LocalDate date)
	{
		OverviewData data = new OverviewData();
		data.setInverterData(lastInverterData);
		data.setBatteryData(lastBatteryData);
		data.setMeterData(lastMeterData);
		data.setCurrentProduction(lastInverterData.getSolarPower());
		
		// The deprecated Date constructor takes year minus 1900 and a zero-based month; the end
		// bound 23:59:59 is inclusive in the query.
		Date begin = new Date(date.getYear() - 1900, date.getMonthValue() - 1, date.getDayOfMonth(), 0, 0, 0);
		Date end = new Date(date.getYear() - 1900, date.getMonthValue() - 1, date.getDayOfMonth(), 23, 59, 59);
		List<InverterData> tdata = getMinMaxData(begin, end);
		if(tdata.size() == 2)
		{
			data.setDailyProduction(tdata.get(1).getLifeTimePower() - tdata.get(0).getLifeTimePower());
		}
		
		begin = new Date(date.getYear() - 1900, date.getMonthValue() - 1, 1, 0, 0, 0);
		GregorianCalendar cal = new GregorianCalendar(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		// getActualMaximum gives the month's last day, e.g. 29 for February in a leap year.
		end = new Date(date.getYear() - 1900, date.getMonthValue() - 1, cal.getActualMaximum(Calendar.DATE), 23, 59, 59);
		tdata = getMinMaxData(begin, end);
		if(tdata.size() == 2)
		{
			data.setMonthlyProduction(tdata.get(1).getLifeTimePower() - tdata.get(0).getLifeTimePower());
		}
		
		begin = new Date(date.getYear() - 1900, 0, 1, 0, 0, 0);
		end = new Date(date.getYear() - 1900, 11, 31, 23, 59, 59);
		tdata = getMinMaxData(begin, end);
		if(tdata.size() == 2)
		{
			data.setYearlyProduction(tdata.get(1).getLifeTimePower() - tdata.get(0).getLifeTimePower());
		}
		return data;
	}

	/**
	 * The peak fields always carry the live todayMax and yesterdayMax, not values for the
	 * requested date; entries are the stored solar power in creationTime order.
	 */
	@Override
	public GraphData getDailyPowerGraphData(LocalDate date)
	{
		GraphData data = new GraphData();
		data.setTodayMax(todayMax);
		data.setYesterdayMax(yesterdayMax);
		Date begin = new Date(date.getYear() - 1900, date.getMonthValue() - 1, date.getDayOfMonth(), 0, 0, 0);
		Date end = new Date(date.getYear() - 1900, date.getMonthValue() - 1, date.getDayOfMonth(), 23, 59, 59);
		List<InverterData> tdata = getTimePeriodData(InverterData.class, begin, end);
		for(int i = 0; i < tdata.size(); i++)
		{
			GraphEntry entry = new GraphEntry();
			InverterData idata = tdata.get(i);
			entry.setValue(idata.getSolarPower());
			entry.setTime(idata.getCreationTime());
			data.add(entry);
		}
		return data;
	}

	/**
	 * Peaks are fixed at 0; each entry is a stored battery row's current power.
	 */
	@Override
	public GraphData getDailyBatteryGraphData(LocalDate date)
	{
		GraphData data = new GraphData();
		data.setTodayMax(0);
		data.setYesterdayMax(0);
		Date begin = new Date(date.getYear() - 1900, date.getMonthValue() - 1, date.getDayOfMonth(), 0, 0, 0);
		Date end = new Date(date.getYear() - 1900, date.getMonthValue() - 1, date.getDayOfMonth(), 23, 59, 59);
		List<BatteryData> tdata = getTimePeriodData(BatteryData.class, begin, end);
		for(int i = 0; i < tdata.size(); i++)
		{
			GraphEntry entry = new GraphEntry();
			BatteryData idata = tdata.get(i);
			entry.setValue(idata.getCurrentPower());
			entry.setTime(idata.getCreationTime());
			data.add(entry);
		}
		return data;
	}

	/**
	 * Same period and ordering as the battery power graph, but plots the loaded percentage.
	 */
	@Override
	public GraphData getDailyBatteryLoadGraphData(LocalDate date)
	{
		GraphData data = new GraphData();
		data.setTodayMax(0);
		data.setYesterdayMax(0);
		Date begin = new Date(date.getYear() - 1900, date.getMonthValue() - 1, date.getDayOfMonth(), 0, 0, 0);
		Date end = new Date(date.getYear() - 1900, date.getMonthValue() - 1, date.getDayOfMonth(), 23, 59, 59);
		List<BatteryData> tdata = getTimePeriodData(BatteryData.class, begin, end);
		for(int i = 0; i < tdata.size(); i++)
		{
			GraphEntry entry = new GraphEntry();
			BatteryData idata = tdata.get(i);
			entry.setValue(idata.getLoadedPercent());
			entry.setTime(idata.getCreationTime());
			data.add(entry);
		}
		return data;
	}

	/**
	 * Both bounds are inclusive and rows are ordered by creationTime; returns null if the query
	 * fails, because handleException's RemoteException is caught and logged here.
	 */
	private <T> List<T> getTimePeriodData(Class<T> type, Date begin, Date end)
	{
		List<T> data = null;
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			ComplexCondition<T> ccon = new ComplexCondition<T>(em, type);
			ccon.setOrderBy(em.getObjectMapper(type).getAttribute("creationTime"));
			ConditionGroup group = new ConditionGroup(ConditionGroup.Operator.AND);
			Condition con = new Condition(null, "creationTime", Operator.GREATER_EQUAL, begin);
			group.addCondition(con);
			con = new Condition(null, "creationTime", Operator.LOWER_EQUAL, end);
			group.addCondition(con);
			ccon.setConditions(group);
			data = em.getByComplexCondition(ccon);
			em.closeTransaction();
		}
		catch(Exception ex)
		{
			try
			{
				handleException("Unable to load Data", ex);
			}
			catch (RemoteException e)
			{
				LOG.error("", e);
			}
		}
		return data;
	}
	
	/**
	 * Matches on manufacturer, version, serial number and model, but not Modbus id. With no match
	 * the template is stored and returned, otherwise the first match; null is returned if the
	 * transaction fails.
	 */
	private DeviceData getOrCreateDeviceData(DeviceData template)
	{
		DeviceData data = null;
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			ComplexCondition<DeviceData> ccon = new ComplexCondition<DeviceData>(em, DeviceData.class);
			ConditionGroup group = new ConditionGroup(ConditionGroup.Operator.AND);
			Condition con = new Condition(null, "manufacturer", Operator.EQUALS, template.getManufacturer());
			group.addCondition(con);
			con = new Condition(null, "version", Operator.EQUALS, template.getVersion());
			group.addCondition(con);
			con = new Condition(null, "serialnumber", Operator.EQUALS, template.getSerialnumber());
			group.addCondition(con);
			con = new Condition(null, "model", Operator.EQUALS, template.getModel());
			group.addCondition(con);
			ccon.setConditions(group);
			List<DeviceData> list = em.getByComplexCondition(ccon);
			if(list.size() == 0)
			{
				em.store(template);
			}
			data = list.size() > 0 ? list.get(0) : template;
			em.closeTransaction();
		}
		catch(Exception ex)
		{
			try
			{
				handleException("Unable to load Data", ex);
			}
			catch (RemoteException e)
			{
				LOG.error("", e);
			}
		}
		return data;
	}
	
	/**
	 * Returns the earliest and then the latest inverter row of the period: empty when none exist,
	 * and with a single row the same row twice, so the production difference is 0.
	 */
	private List<InverterData> getMinMaxData(Date begin, Date end)
	{
		List<InverterData> data = new ArrayList<>();
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			ComplexCondition<InverterData> ccon =new ComplexCondition<InverterData>(em, InverterData.class);
			ccon.setOrderBy(em.getObjectMapper(InverterData.class).getAttribute("creationTime"));
			ccon.setLimit(1);
			ConditionGroup group = new ConditionGroup(ConditionGroup.Operator.AND);
			// Both queries are bounded by the period; the first is ordered ascending with limit 1,
			// the second descending.
			Condition con = new Condition(null, "creationTime", Operator.GREATER_EQUAL, begin);
			ccon.setConditions(group);
			group.addCondition(con);
			con = new Condition(null, "creationTime", Operator.LOWER_EQUAL, end);
			group.addCondition(con);
			List<InverterData> list = em.getByComplexCondition(ccon);
			data.addAll(list);
			
			ccon =new ComplexCondition<InverterData>(em, InverterData.class);
			// Same bounds as the first query, but descending with limit 1 to pick the latest row.
			ccon.setOrderBy(em.getObjectMapper(InverterData.class).getAttribute("creationTime"), ComplexCondition.OrderType.DECENDING);
			ccon.setLimit(1);
			group = new ConditionGroup(ConditionGroup.Operator.AND);
			con = new Condition(null, "creationTime", Operator.GREATER_EQUAL, begin);
			group.addCondition(con);
			con = new Condition(null, "creationTime", Operator.LOWER_EQUAL, end);
			group.addCondition(con);
			ccon.setConditions(group);
			list = em.getByComplexCondition(ccon);
			data.addAll(list);
			
			em.closeTransaction();
		}
		catch(Exception ex)
		{
			try
			{
				handleException("Unable to load Data", ex);
			}
			catch (RemoteException e)
			{
				LOG.error("", e);
			}
		}
		return data;
	}

	/**
	 * Logs, rolls back the default entity manager's open transaction, and always ends by throwing
	 * RemoteException with the same message.
	 */
	private void handleException(String message, Exception ex) throws RemoteException
	{
		LOG.error(message, ex);
		try
		{
			EntityManager em = EntityManager.getDefaultEntityManager();
			em.rollbackTransaction();
		}
		catch(PersistenceException e)
		{
			LOG.error("Error in rollback", e);
		}
		throw new RemoteException(message);
	}

	/**
	 * A missing port is reported as 0 here, while init falls back to 65000.
	 */
	@Override
	public ConfigData getConfigData()
	{
		ConfigData config = new ConfigData();
		Configuration conf = ConfigurationFactory.getApplicationConfiguration();
		String inverter = conf.getString("inverter.host");
		int port = conf.getInt("inverter.port", 0);
		config.getInverterPort().setValue(port);
		config.getInverterHost().setValue(inverter);
		return config;
	}

	/**
	 * Persists the host and port, then writes the re-read values back into the caller's config
	 * object. The client is closed first and the service waits 3 s. Outside debug mode the proxy
	 * is stopped, given a new inverter client and reconnected. proxyClient reconnects last.
	 */
	@Override
	public void saveConfigData(ConfigData config) throws RemoteException
	{
		LOG.debug("SAVING CONFIG");
		Configuration conf = ConfigurationFactory.getApplicationConfiguration();
		conf.setString("inverter.host", config.getInverterHost().getValue());
		// The port is stored as text and read back through getInt, so the caller sees the value as
		// the configuration parses it.
		conf.setString("inverter.port", "" + config.getInverterPort().getValue());
		String inverter = conf.getString("inverter.host");
		int port = conf.getInt("inverter.port", 0);
		config.getInverterPort().setValue(port);
		config.getInverterHost().setValue(inverter);
		
		try
		{
			proxyClient.close();
			Thread.sleep(3000);
		}
		catch(InterruptedException e)
		{
		}
		catch(Exception e)
		{
			LOG.error("", e);
		}
		boolean debug = System.getProperty("DEBUG") != null;
		if(!debug)
		{
			proxy.stop();
			// Polls every 100 ms until the proxy reports stopped; interrupts are swallowed, so
			// this waits for as long as stopping takes.
			while(!proxy.isStopped())
			{
				try
				{
					Thread.sleep(100);
				}
				catch(InterruptedException e)
				{
				}
			}
			// The client is replaced even when the host is too short to connect, so a later save
			// with a valid host finds the proxy pointing at the new address.
			final ModbusTCPClient client = new ModbusTCPClient(inverter, port);
			proxy.setModbusClient(client);
			if(inverter.length() > 5)
			{
				try
				{
					Thread.sleep(3000);
					proxy.connect();
				}
				catch(InterruptedException e)
				{
				}
				catch(Exception e)
				{
					LOG.error("Unable to connect to Inverter");
				}
			}
		}

		try
		{
			// Attempted on every save, also in debug mode and when the inverter was not
			// reconnected; a failure is only logged.
			proxyClient.connect();
		}
		catch(IOException e)
		{
			LOG.error("", e);
		}
		LOG.debug("SAVING CONFIG DONE");
	}

}
