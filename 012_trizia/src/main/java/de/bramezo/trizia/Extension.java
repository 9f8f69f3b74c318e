package de.bramezo.trizia;

/**
 * An &lt;extension&gt; element of a plugin, registered at its extension point.
 */
public class Extension
{
    private Element xml;
    private Plugin plugin;

    public Extension(Element xml)
    {
        this.xml = xml;
    }

    public Element getXml()
    {
        return xml;
    }

    public Plugin getPlugin()
    {
        return plugin;
    }

    public void setPlugin(Plugin plugin)
    {
        this.plugin = plugin;
    }
}
