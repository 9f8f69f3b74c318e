/*
 * getString asks up to three sources in turn: the PROPERTY table (application only), the in-memory
 * map, then ConfigurationFactory's base file. It returns the first non-null value it finds.
 * setString always updates the map and also rewrites the table row when the database is reachable.
 * The typed getters all read through getString.
 */
package de.bramezo.configuration;

import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Key/value settings of one name. The "application" configuration is kept in table
 * PROPERTY(pkey, pvalue) of the default EntityManager once that table exists, inside the
 * caller's transaction when one is open. Until then, and for every other configuration, values
 * live in memory. A key that is not set gives the value of the base configuration file.
 */
public class Configuration
{
    private static final Log LOG = Log.getLogger(Configuration.class);

    private String name;
    private ConfigurationFactory factory;
    private Map<String, String> values = new HashMap<String, String>();

    Configuration(String name, ConfigurationFactory factory)
    {
        this.name = name;
        this.factory = factory;
    }

    /**
     * Null when the key is not set.
     */
    public synchronized String getString(String key)
    {
        String value = null;
        // Not null only for the "application" configuration.
        EntityManager em = getEntityManager();
        if(em != null)
        {
            try
            {
                em.startTransaction();
                try
                {
                    PreparedStatement stm = em.getConnection().prepareStatement("SELECT pvalue FROM PROPERTY WHERE pkey=?");
                    stm.setString(1, key);
                    ResultSet result = stm.executeQuery();
                    if(result.next())
                    {
                        value = result.getString(1);
                    }
                    stm.close();
                }
                finally
                {
                    // Runs in finally, so a failed query still closes the transaction it started.
                    em.closeTransaction();
                }
            }
            catch (Exception e)
            {
                // Any failure, for example a missing PROPERTY table, leaves value null, so the map
                // and the base file are tried next.
                LOG.debug("Configuration " + name + " read from memory: " + e);
            }
        }
        if(value == null)
        {
            value = values.get(key);
        }
        if(value == null)
        {
            value = factory.getBaseValue(name, key);
        }
        return value;
    }

    public String getString(String key, String defaultValue)
    {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    public int getInt(String key, int defaultValue)
    {
        try
        {
            // A missing key gives parseInt(null), which throws NumberFormatException, so a missing
            // key and a non-numeric value both return defaultValue.
            return Integer.parseInt(getString(key));
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        String value = getString(key);
        // Any value other than "true" (case ignored) gives false, not defaultValue.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * A null value removes the key.
     */
    public synchronized void setString(String key, String value)
    {
        // The map is updated before the database, so the value stays in memory even when the table
        // write fails.
        if(value == null)
        {
            values.remove(key);
        }
        else
        {
            values.put(key, value);
        }
        EntityManager em = getEntityManager();
        if(em != null)
        {
            try
            {
                em.startTransaction();
                try
                {
                    // Delete followed by insert replaces an existing row. With a null value only
                    // the delete runs, which removes the key.
                    PreparedStatement stm = em.getConnection().prepareStatement("DELETE FROM PROPERTY WHERE pkey=?");
                    stm.setString(1, key);
                    stm.executeUpdate();
                    stm.close();
                    if(value != null)
                    {
                        stm = em.getConnection().prepareStatement("INSERT INTO PROPERTY (pkey, pvalue) VALUES (?, ?)");
                        stm.setString(1, key);
                        stm.setString(2, value);
                        stm.executeUpdate();
                        stm.close();
                    }
                }
                finally
                {
                    em.closeTransaction();
                }
            }
            catch (Exception e)
            {
                LOG.debug("Configuration " + name + " kept in memory: " + e);
            }
        }
    }

    private EntityManager getEntityManager()
    {
        return "application".equals(name) ? EntityManager.getDefaultEntityManager() : null;
    }
}
