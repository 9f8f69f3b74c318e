package de.bramezo.util;

/**
 * This interface must be implemented in each object which has
 * a name.
 *
 */
public interface NamedObject
{
    /**
     * Returns the name of this object
     * @return the name of this object
     */
    String getName();
}
