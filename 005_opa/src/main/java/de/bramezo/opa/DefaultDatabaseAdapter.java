package de.bramezo.opa;

/**
 * Returns every statement from adjustSQL unchanged and ignores all connection and transaction
 * callbacks, so SQL and connections stay exactly as given.
 */
public class DefaultDatabaseAdapter implements DatabaseAdapter
{

	@Override
	public void transactionClosed(EntityManager.ConnectionWrapper con)
	{
	}

	@Override
	public void transactionStarted(EntityManager.ConnectionWrapper con)
	{
	}

	@Override
	public String adjustSQL(String statement)
	{
		return statement;
	}

	@Override
	public void connectionClosed()
	{
	}

	@Override
	public void connectionCreated(EntityManager.ConnectionWrapper cw)
	{
	}
}
