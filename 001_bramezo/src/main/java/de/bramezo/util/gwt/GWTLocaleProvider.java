/*
 * Supplies the current locale as a Language built from the name of the locale active in the
 * running GWT module.
 */
package de.bramezo.util.gwt;

import com.google.gwt.i18n.client.LocaleInfo;

import de.bramezo.util.Language;
import de.bramezo.util.LocaleProvider;

public class GWTLocaleProvider extends LocaleProvider
{
	public Language getLocale()
	{
		String lang = LocaleInfo.getCurrentLocale().getLocaleName();
		return new Language(lang);
	}
}
