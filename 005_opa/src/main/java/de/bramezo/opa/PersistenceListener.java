/*
 * Transaction lifecycle callbacks for start, before and after commit, and rollback; only the two
 * commit hooks may throw PersistenceException.
 */
package de.bramezo.opa;

public interface PersistenceListener
{
    public void transactionStart(PersistenceEvent event);

    public void transactionBeforeCommit(PersistenceEvent event) throws PersistenceException;

    public void transactionAfterCommit(PersistenceEvent event) throws PersistenceException;

    public void transactionRollback(PersistenceEvent event);

}
