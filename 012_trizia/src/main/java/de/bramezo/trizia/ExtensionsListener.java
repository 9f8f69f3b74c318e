/*
 * Called for each extension registered; the event source is that Extension.
 */
package de.bramezo.trizia;

public interface ExtensionsListener
{
    void extensionRegistered(ExtensionEvent event);
}
