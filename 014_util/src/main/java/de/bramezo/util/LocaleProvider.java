/*
 * Supplies English as the locale, building a new Language on each call.
 */
package de.bramezo.util;

public class LocaleProvider
{
    public Language getLocale()
    {
        return new Language("en");
    }
}
