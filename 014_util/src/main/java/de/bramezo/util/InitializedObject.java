package de.bramezo.util;

/**
 * Implemented by objects that want to be notified once they have been initialized.
 */
public interface InitializedObject
{
    /**
     * Called after initialization has finished.
     */
    void initialized();
}
