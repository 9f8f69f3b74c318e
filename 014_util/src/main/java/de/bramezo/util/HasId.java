/*
 * Exposes an identifier of any type through getId.
 */
package de.bramezo.util;

public interface HasId<T>
{
    T getId();

}
