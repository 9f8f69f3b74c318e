package de.bramezo.util;

/**
 * The modification of this entity can trace back to the given user-id
 * 
 */
public interface IBlame
{
    /**
     * Stores the id of the user who made the last modification.
     */
    void setModificationUserId(String userId);
    String getModificationUserId();
}
