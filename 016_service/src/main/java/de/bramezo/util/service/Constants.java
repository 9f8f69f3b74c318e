/*
 * Declares an empty interface that holds no constants or methods.
 */
package de.bramezo.util.service;

public interface Constants
{
}
