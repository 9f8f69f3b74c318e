package de.bramezo.update;

import de.bramezo.trizia.Plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * One step that UpdateManager runs once per version after the database is open, declared in a
 * plugin.xml:
 * <pre>
 * &lt;extension point="de.bramezo.update.runtimeupdate"&gt;
 *   &lt;update class="..." name="..." version="1.0"&gt;&lt;param name="..." value="..."/&gt;&lt;/update&gt;
 * &lt;/extension&gt;
 * </pre>
 */
public abstract class RuntimeUpdate
{
    private String name;
    private String version;
    private Plugin plugin;
    private Map<String, String> parameters = new HashMap<String, String>();

    void init(String name, String version, Plugin plugin, Map<String, String> parameters)
    {
        this.name = name;
        this.version = version;
        this.plugin = plugin;
        this.parameters = parameters;
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    /**
     * Null when the declaration has no such param.
     */
    public String getParameter(String name)
    {
        return parameters.get(name);
    }

    /**
     * The plugin that declares the update.
     */
    public Plugin getPlugin()
    {
        return plugin;
    }

    public void execute() throws Exception
    {
    }
}
