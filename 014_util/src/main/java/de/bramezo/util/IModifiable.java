package de.bramezo.util;

import java.sql.Timestamp;

/**
 * The modification of this entity can trace back to the given time.
 */
public interface IModifiable
{
    Timestamp getModificationTime();
    /**
     * Stores the time of the last modification.
     */
    void setModificationTime(Timestamp time);
}
