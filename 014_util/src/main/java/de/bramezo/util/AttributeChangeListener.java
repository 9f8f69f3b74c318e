package de.bramezo.util;

/**
 * An interface for an observer who wants to be informed for the change
 * of an attribute of an observed object.
 */
public interface AttributeChangeListener
{
    /**
     * Called once per change with the event built by the firing object.
     */
    void attributeChanged(final AttributeChangeEvent event);
}
