package de.bramezo.opa;

/**
 * A mapping or database setting that cannot be used.
 */
public class ConfigurationException extends PersistenceException
{
    public ConfigurationException(String message)
    {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
