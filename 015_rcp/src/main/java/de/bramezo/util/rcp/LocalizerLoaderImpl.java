/*
 * Loads key=value string resources from the classpath into a map and counts how many localizers
 * have been requested. The constructor installs a locale provider that reports the JVM default
 * locale's language. addBundle parses the base properties file first and then the
 * language-specific one, so later entries replace earlier ones in the map.
 */
package de.bramezo.util.rcp;

import de.bramezo.log.Log;
import de.bramezo.util.Language;
import de.bramezo.util.LocaleProvider;
import de.bramezo.util.Localizer;
import de.bramezo.util.LocalizerLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Map;

public class LocalizerLoaderImpl extends LocalizerLoader
{
    private final static Log LOG = Log.getLogger(LocalizerLoaderImpl.class);
    
    /**
     * Incremented on every getLocalizer call; allRequestedLoaded compares it with
     * localizersLoaded.
     */
    private int localizersRequested;
    int localizersLoaded;
    
    public LocalizerLoaderImpl()
    {
        Localizer.setLocaleProvider(new RCPLocaleProvider());
    }

    class RCPLocaleProvider extends LocaleProvider
    {
        @Override
        public Language getLocale()
        {
            Locale loc = Locale.getDefault();
            return new Language(loc.getLanguage());
        }
    }
    
    public boolean allRequestedLoaded()
    {
        return localizersLoaded == localizersRequested;
    }
    
    @Override
    public Localizer getLocalizer(String name)
    {
        localizersRequested++;
        return super.getLocalizer(name);
    }

    void parse(InputStream in, Map<String, String> properties) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line = reader.readLine();
        while (line != null) {
            // Lines must split into exactly two parts: "a=b=c" gives three and "a=" gives one, so
            // both are skipped.
            String[] prop = line.trim().split("=");
            if (prop.length == 2) {
                String value = prop[1];
                // A trailing backslash continues the value on the next line
                while (value.endsWith("\\")) {
                    line = reader.readLine();
                    // The continuation line is appended untrimmed, so "x=ab\" followed by "cd"
                    // stores "abcd".
                    value = value.substring(0, value.length() - 1) + line;
                }

                properties.put(prop[0], value);
            }
            line = reader.readLine();
        }
    }
    
    public void addBundle(String basename, Language locale, Map<String, String> properties)
    {
        try {
            InputStream in = getClass().getResourceAsStream(basename + ".properties");
            if(in==null) {
                // Without a leading slash the lookup is relative to this class's package, so the
                // retry searches from the classpath root.
                if(!basename.startsWith("/")) {
                    // The slash-prefixed name is kept for the language lookup and the Localizer
                    // instance.
                    basename = "/"+basename;
                    in = getClass().getResourceAsStream(basename + ".properties");
                }
            }
            if(in!=null) {
                parse(in, properties);
                in.close();
            }
            try {
                in = getClass().getResourceAsStream(basename + "_" + locale.getLanguage() + ".properties");
                if (in != null) {
                    parse(in, properties);
                    in.close();
                }
            }
            catch(Exception e) {
                //User specific locale not found, ignore
            }
            setupStack(Localizer.getInstance(basename));
        }
        catch (IOException e) {
            // Parse and close failures end here, and setupStack is skipped.
            LOG.error("Localizer "+basename+" could not be loaded", e);
        }
    }
}
