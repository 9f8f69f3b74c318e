package de.bramezo.gwtswing.swing;

/**
 * Look and feel values, read from the style sheets of the page (gwtswing.css).
 */
public class GUIManager
{
	/**
	 * The key is "selector/property", e.g. ".gwts-GToolBar/background-color": the property's value
	 * in the first style rule with exactly that selector, null if there is none.
	 */
	public static String getColor(String key)
	{
		int index = key.lastIndexOf('/');
		return getStyleProperty(key.substring(0, index), key.substring(index + 1));
	}

	private static native String getStyleProperty(String selector, String property)
	/*-{
		var sheets = $doc.styleSheets;
		for (var s = 0; s < sheets.length; s++) {
			var rules;
			try {
				rules = sheets[s].cssRules;
			} catch (e) {
				// style sheets of other origins cannot be read
				continue;
			}
			for (var r = 0; rules && r < rules.length; r++) {
				if (rules[r].selectorText == selector && rules[r].style.getPropertyValue(property)) {
					return rules[r].style.getPropertyValue(property);
				}
			}
		}
		return null;
	}-*/;
}
