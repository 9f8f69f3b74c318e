package de.bramezo.trizia;

import java.util.EventObject;

/**
 * Sent to the ExtensionsListeners when an extension is registered; its source is the extension.
 */
public class ExtensionEvent extends EventObject
{
    public ExtensionEvent(Extension extension)
    {
        super(extension);
    }
}
