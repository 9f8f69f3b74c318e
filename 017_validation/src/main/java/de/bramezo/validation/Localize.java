package de.bramezo.validation;

import de.bramezo.util.Localizer;

public class Localize
{
    public static final String getString(String key, String... params)
    {
        // Resolves the key against the de.bramezo.validation localization bundle on every call.
        Localizer localizer = Localizer.getInstance("localization/de.bramezo.validation");
        return localizer.getString(key, params);
    }
}
