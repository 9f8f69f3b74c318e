package de.bramezo.trizia;

/**
 * A plugin found before it is loaded: its directory (or URL), version and descriptor.
 */
class PluginDescriptor
{
    String dir;
    String version;
    Document xml;
}
