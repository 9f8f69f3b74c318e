/*
 * A localizer that answers keys by asking its members in order.
 */
package de.bramezo.util;

import de.bramezo.log.Log;

import java.util.ArrayList;
import java.util.List;

class LocalizerStack extends Localizer
{
    private static final Log LOG = Log.getLogger(LocalizerStack.class.getName());

    /**
     * The first member is the bundle the stack was built for.
     */
    List<Localizer> stack = new ArrayList<Localizer>();

    public String getString(String key, String... strings)
    {
        String s = null;
        for(Localizer localizer : stack)
        {
            s = localizer.getString(key, strings);
            // A NOVALUE_PREFIX text from a nested stack does not count as an answer, so later
            // members still get a chance.
            if(s != null && !s.startsWith(NOVALUE_PREFIX))
            {
                break;
            }
        }
        // "stack" stays null so that setupStack can tell that no stack was declared.
        if(s == null && !"stack".equals(key))
        {
            s = Localizer.NOVALUE_PREFIX + key;
        }
        return s;
    }

    public void addLocalizer(Localizer localizer)
    {
        stack.add(localizer);
    }

    /**
     * Loads into the stack's own bundle, the first member.
     */
    public void addBundle(String s, Language locale)
    {
        Localizer localizer = stack.get(0);
        localizer.addBundle(s, locale);
    }
}
