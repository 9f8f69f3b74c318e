/*
 * Checked exception for persistence failures, with an optional underlying cause.
 */
package de.bramezo.opa;

public class PersistenceException extends Exception
{
    public PersistenceException(String message)
    {
        super(message);
    }

    public PersistenceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
