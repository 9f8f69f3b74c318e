package de.bramezo.util;

/**
 * A language by its ISO 639 code, e.g. "de"; the suffix of a localization file.
 */
public class Language
{
    private String language;

    public Language(String languageCode)
    {
        this.language = languageCode;
    }

    public String getLanguage()
    {
        return language;
    }
}
