/*
 * Looks up a localized string by key in the application's own localization bundle and fills in the
 * given parameters.
 */
package de.bramezo.application;

import de.bramezo.util.Localizer;

public class Localize
{
    public static final String getString(String key, String... params)
    {
        Localizer localizer = Localizer.getInstance("/localization/de.bramezo.application");
        return localizer.getString(key, params);
    }
}
