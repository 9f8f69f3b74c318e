package de.bramezo.util;

/**
 * The implementing entity can be marked as deleted
 * 
 */
public interface IDeleteable
{
    boolean isDeleted();
    
    /**
     * Sets or clears the deleted mark on the entity.
     */
    void setDeleted(boolean isDeleted);
}
