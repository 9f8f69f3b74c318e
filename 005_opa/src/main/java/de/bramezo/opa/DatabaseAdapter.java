package de.bramezo.opa;

/**
 * Lets an implementation rewrite SQL statements and be told when connections and transactions
 * start and end.
 */
public interface DatabaseAdapter 
{
	public String adjustSQL(String statement);

	public void connectionCreated(EntityManager.ConnectionWrapper wrapper);
	public void connectionClosed();

	public void transactionStarted(EntityManager.ConnectionWrapper wrapper);
	public void transactionClosed(EntityManager.ConnectionWrapper wrapper);
}
