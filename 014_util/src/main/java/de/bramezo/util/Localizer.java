/*
 * Loads key-to-text bundles per bundle name and caches one Localizer per name. A bundle can list
 * further bundles under its "stack" key. setupStack then wraps it in a LocalizerStack that
 * searches the bundle first, then the named bundles, then the shared util bundle. getString fills
 * ${name} placeholders, and getStringGlobally searches every cached localizer.
 */
package de.bramezo.util;

import de.bramezo.log.Log;

import java.util.HashMap;
import java.util.Map;

public class Localizer
{
    private static final Log LOG = Log.getLogger(Localizer.class.getName());
    public static final String NOVALUE_PREFIX = "!TODO!:";
    /**
     * Keyed by the bundle name with a leading "/". A name's entry may be a plain Localizer or the
     * LocalizerStack that replaced it.
     */
    private static HashMap<String, Localizer> localizers = new HashMap<String, Localizer>();
    private static LocaleProvider localeProvider = new LocaleProvider();
    protected String name;
    private Map<String, String> properties;

    protected Localizer()
    {
        properties = new HashMap<String, String>();
    }

    /**
     * The locale is read only when a name is first loaded, so setLocaleProvider affects only
     * bundles loaded afterwards.
     */
    public static Localizer getInstance(String name)
    {
        // "a" and "/a" share one cache entry.
        if (!name.startsWith("/"))
        {
            name = "/" + name;
        }
        Localizer localizer = localizers.get(name);
        if (localizer == null)
        {
            LOG.debug("Creating Localizer for bundle: " + name + "; " + localeProvider.getLocale().getLanguage());
            localizer = LocalizerLoader.getLoader().getLocalizer(name);
            // The localizer is cached before its bundle loads, so a lookup of the same name made
            // during loading returns this entry instead of creating another.
            localizers.put(name, localizer);
            localizer.addBundle(name, localeProvider.getLocale());
        }
        // addBundle may have replaced the localizer in the cache by its stack.
        return localizers.get(name);
    }
    
    /**
     * Returns the stack that now represents this bundle, or this localizer when no stack applies.
     * Only the util bundle itself can end up with no stack.
     */
    protected Localizer setupStack()
    {
        String stack = getString("stack");
        // Every stack ends with the shared util bundle. That bundle gets no stack of its own
        // unless it names one, so it never stacks itself. For example, "/a,/b" becomes
        // "/a,/b,/localization/de.bramezo.util".
        if(stack == null && !name.equals("/localization/de.bramezo.util"))
        {
            stack = "/localization/de.bramezo.util";
        }
        else if(stack != null)
        {
            stack += ",/localization/de.bramezo.util";
        }
        if (stack != null)
        {
            String[] names = stack.split(",");
            LocalizerStack ls = new LocalizerStack();
            // This bundle's own properties are searched before any bundle it names.
            ls.addLocalizer(this);
            for(int i = 0; i < names.length; i++)
            {
                ls.addLocalizer(getInstance(names[i]));
            }
            ls.name = name;
            // Replaces the plain entry, so later getInstance calls return the stack.
            localizers.put(name, ls);
            return ls;
        }
        return this;
    }

    public String toString()
    {
        return name;
    }

    /**
     * Replaces the provider for all later bundle loads.
     */
    public static void setLocaleProvider(LocaleProvider provider)
    {
        localeProvider = provider;
    }

    public void addBundle(String name, Language locale)
    {
        LocalizerLoader.getLoader().addBundle(name, locale, properties);
    }

    /**
     * The extra strings come in pairs of placeholder name and value. With "Total ${n}" and the
     * pair "n", "3", the result is "Total 3". A missing key gives null.
     */
    public String getString(String key, String... strings)
    {
        String value = properties.get(key);
        if(value != null && strings != null)
        {
            for(int i = 0; i < strings.length; i+=2)
            {
                value = value.replace("${" + strings[i] +"}", strings[i + 1]);
            }
        }
        return value;
    }

    public static String getStringGlobally(String key, String... strings)
    {
        String value = null;
        // HashMap iteration order is unspecified, so when several bundles define the key it is not
        // fixed which one answers.
        for (Localizer localizer : localizers.values())
        {
            if (localizer instanceof LocalizerStack)
            {
                // Stacks are searched through their members rather than their own getString, which
                // would return a NOVALUE_PREFIX text instead of null.
                value = getStringGlobally((LocalizerStack)localizer, key, strings);
                if (value != null)
                {
                    break;
                }
            }
            else
            {
                value = localizer.getString(key, strings);
            }
            if (value != null)
            {
                break;
            }
        }
        if (value == null)
        {
            value = NOVALUE_PREFIX + key;
        }
        return value;
    }
    
    /**
     * Searches the members depth first and returns the first non-null text, or null.
     */
    private static String getStringGlobally(LocalizerStack stack, String key, String... strings)
    {
        String value = null;
        for(Localizer localizer : stack.stack)
        {
            if (localizer instanceof LocalizerStack)
            {
                value = getStringGlobally((LocalizerStack)localizer, key, strings);
            }
            else
            {
                value = localizer.getString(key, strings);
            }
            if(value != null)
            {
                break;
            }
        }
        return value;
    }
}
