package de.bramezo.update;

import de.bramezo.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Compares the installed plugins (plugins/&lt;id&gt;_&lt;version&gt;) with what the update site offers.
 * The site is named by updateURL in update/update.settings; without it there is no update. It
 * holds update.properties (plugin id = version) and, per plugin, &lt;id&gt;_&lt;version&gt;.tar.gz with
 * the files of its plugin folder.
 */
public class SoftwareUpdate
{
    private File installDir;

    public SoftwareUpdate(File installDir)
    {
        this.installDir = installDir;
    }

    /**
     * The site's URL when it offers a newer version of an installed plugin, else null.
     */
    public URL checkForUpdate() throws IOException
    {
        return getNewerPlugins().isEmpty() ? null : getSiteURL();
    }

    URL getSiteURL() throws IOException
    {
        File file = new File(installDir, "update/update.settings");
        Properties settings = new Properties();
        if(file.exists())
        {
            try (InputStream in = new FileInputStream(file))
            {
                settings.load(in);
            }
        }
        String url = settings.getProperty("updateURL");
        return url == null ? null : new URL(url.endsWith("/") ? url : url + "/");
    }

    /**
     * Plugin id to the version the site offers, for each installed plugin the site has newer.
     */
    Map<String, String> getNewerPlugins() throws IOException
    {
        Map<String, String> newer = new TreeMap<String, String>();
        URL site = getSiteURL();
        if(site != null)
        {
            Properties offered = new Properties();
            try (InputStream in = new URL(site, "update.properties").openStream())
            {
                offered.load(in);
            }
            Map<String, String> installed = getInstalledVersions();
            for(String id : offered.stringPropertyNames())
            {
                String version = installed.get(id);
                if(version != null && Utilities.compareVersions(version, offered.getProperty(id)) > 0)
                {
                    newer.put(id, offered.getProperty(id));
                }
            }
        }
        return newer;
    }

    private Map<String, String> getInstalledVersions()
    {
        Map<String, String> installed = new HashMap<String, String>();
        File[] dirs = new File(installDir, "plugins").listFiles();
        for(int i = 0; dirs != null && i < dirs.length; i++)
        {
            String name = dirs[i].getName();
            int index = name.lastIndexOf('_');
            if(index > 0)
            {
                String id = name.substring(0, index);
                String version = name.substring(index + 1);
                if(!installed.containsKey(id) || Utilities.compareVersions(installed.get(id), version) > 0)
                {
                    installed.put(id, version);
                }
            }
        }
        return installed;
    }

    /**
     * Unpacks the site's archive of the plugin into plugins/&lt;id&gt;_&lt;version&gt;. The platform
     * deletes the older version at its next start.
     */
    void install(String id, String version) throws IOException
    {
        File dir = new File(installDir, "plugins/" + id + "_" + version);
        URL archive = new URL(getSiteURL(), id + "_" + version + ".tar.gz");
        try (TarArchiveInputStream in = new TarArchiveInputStream(new GzipCompressorInputStream(archive.openStream())))
        {
            for(TarArchiveEntry entry = in.getNextTarEntry(); entry != null; entry = in.getNextTarEntry())
            {
                File file = new File(dir, entry.getName());
                if(entry.isDirectory())
                {
                    file.mkdirs();
                }
                else
                {
                    file.getParentFile().mkdirs();
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
