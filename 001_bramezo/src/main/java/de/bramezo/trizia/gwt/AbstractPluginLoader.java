package de.bramezo.trizia.gwt;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.Scheduler;

import de.bramezo.log.Log;
import de.bramezo.util.LocalizerLoader;
import de.bramezo.util.gwt.GWTUtilities;
import de.bramezo.util.gwt.LocalizerLoaderImpl;
import de.bramezo.util.gwt.Reflection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entry point of a GWT app: sets up the client factories, loads the localizations and the plugins
 * and, once every bundle has arrived, runs each plugin's run class "<plugin id>.Application",
 * created through the plugin's Reflection.
 */
public abstract class AbstractPluginLoader implements EntryPoint
{
	private static final Log LOG = Log.getLogger(AbstractPluginLoader.class);

	private static Map<String, Reflection> plugins = new LinkedHashMap<String, Reflection>();

	public AbstractPluginLoader()
	{
	}

	@Override
	public void onModuleLoad()
	{
		GWTUtilities.initFactories();
		loadLocalizer();
		loadPlugin();
		// The bundles load asynchronously; texts read before they are in would be missing.
		Scheduler.get().scheduleFixedDelay(new Scheduler.RepeatingCommand()
		{
			@Override
			public boolean execute()
			{
				if (!((LocalizerLoaderImpl) LocalizerLoader.getLoader()).getMissingLocalizers().isEmpty())
				{
					return true;
				}
				runPlugins();
				return false;
			}
		}, 50);
	}

	/**
	 * Requests the bundles the app needs (Localizer.getInstance). The platform has none of its own.
	 */
	protected void loadLocalizer()
	{
	}

	/**
	 * Registers the plugins of the app (loadPlugin with the plugin id).
	 */
	protected abstract void loadPlugin();

	/**
	 * A plugin without classes to create or run.
	 */
	protected void loadPlugin(String pluginId)
	{
		loadPlugin(pluginId, null);
	}

	protected void loadPlugin(String pluginId, Reflection reflection)
	{
		plugins.put(pluginId, reflection);
	}

	/**
	 * A new instance of the class, made by the first plugin whose Reflection knows it; null if none
	 * does.
	 */
	public static Object newInstance(String className)
	{
		for (Reflection reflection : plugins.values())
		{
			Object object = reflection == null ? null : reflection.newInstance(className);
			if (object != null)
			{
				return object;
			}
		}
		return null;
	}

	private void runPlugins()
	{
		for (Map.Entry<String, Reflection> plugin : plugins.entrySet())
		{
			Object run = plugin.getValue() == null ? null : plugin.getValue().newInstance(plugin.getKey() + ".Application");
			if (run instanceof Runnable)
			{
				LOG.info("Starting plugin " + plugin.getKey());
				((Runnable) run).run();
			}
		}
	}
}
