/*
 * Client-side proxy for a replication server. Each ReplicationServer method is sent through
 * RemoteCall by method name under the handler ID in Constants, and any RemoteCallException is
 * rewrapped as a ReplicationException. Data objects cross in serialized form: store serializes
 * them with the ReplicationClient before sending, and getDataObject rebuilds the received value
 * with it. Both conversions are keyed by the SyncObject's add-on name.
 */
package de.bramezo.replication;

import de.bramezo.log.Log;
import de.bramezo.remotecall.RemoteCall;
import de.bramezo.remotecall.RemoteCallException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

public class LocalReplicationServer extends RemoteCall implements ReplicationServer
{
	private static final Log LOG = Log.getLogger(LocalReplicationServer.class);
	
	private ReplicationClient replicationClient;
	
	public LocalReplicationServer(String server, int port, ReplicationClient rc) throws UnknownHostException, IOException
    {
	    // Binds every call on this connection to the server-side handler registered under
	    // SERVER_HANDLER_ID.
	    super(server, port, Constants.SERVER_HANDLER_ID);
	    replicationClient = rc;
    }


	public List<SyncRootObject> getSyncRootObjects(SystemIdentifier systemIdentifier) throws ReplicationException
    {
		List<SyncRootObject> list = null;
		try
		{
			// Dispatch is by method name string, so the name must stay in step with the server's
			// method. The cast assumes the reply is a list of SyncRootObject.
			list = (List<SyncRootObject>) call("getSyncRootObjects", new Object[]{systemIdentifier});
		}
		catch(RemoteCallException e)
		{
			throw new ReplicationException("", e);
		}
		return list;
    }

	public SyncObject getSyncObject(SyncRootObject root, SystemIdentifier systemIdentifier) throws ReplicationException
	{
		SyncObject so = null;
		try
		{
			so = (SyncObject) call("getSyncObject", new Object[]{root, systemIdentifier});
		}
		catch(RemoteCallException e)
		{
			throw new ReplicationException("", e);
		}
		return so;
	}

	public void store(SyncObject so, Object object) throws ReplicationException
    {
	    try
        {
	        Object serialized = replicationClient.serializeDataObject(so.getAddonName(), object);
			// The parameter types are given explicitly so that the server's
			// addDataObject(SyncObject, Object) is matched whatever the runtime class of the
			// serialized value.
			callWithTypes("addDataObject", new Class[]{SyncObject.class, Object.class}, new Object[]{so, serialized});
        }
        catch(RemoteCallException e)
        {
			throw new ReplicationException("", e);
	    }
    }

	public Object getDataObject(SyncObject so, SystemIdentifier systemIdentifier) throws ReplicationException
	{
		Object object = null;
		try
		{
			// The arguments go in the order identifier then SyncObject, matching the server's
			// getSerializedDataObject. The reply stays in wire form until it is rebuilt.
			Object serialized = call("getSerializedDataObject", new Object[]{systemIdentifier, so});
			object = replicationClient.rebuildDataObject(so.getAddonName(), serialized);
		}
		catch(RemoteCallException e)
		{
			throw new ReplicationException("", e);
		}
		return object;
	}
	
	public void syncRootFinished(SyncRootObject root) throws ReplicationException
	{
		// This catches any Exception, not only RemoteCallException, because the stream reset can
		// also fail.
		try
		{
			call("syncRootFinished", new Object[]{root});
			// reset the output stream
			out.reset();
		}
		catch(Exception e)
		{
			throw new ReplicationException("", e);
		}
	}

	public SystemIdentifier getSystemIdentifier() throws ReplicationException
    {
		SystemIdentifier systemIdentifier = null;
		try
		{
			systemIdentifier = (SystemIdentifier) call("getSystemIdentifier", new Object[]{});
		}
		catch(RemoteCallException e)
		{
			throw new ReplicationException("", e);
		}
		return systemIdentifier;
    }

	public void removeFromCache(Class<?> type, Object primaryKey) throws ReplicationException
    {
		// Explicit types make the Class and key arguments match the server's
		// removeFromCache(Class, Object).
		try{callWithTypes("removeFromCache", new Class[]{Class.class, Object.class}, new Object[]{type, primaryKey});}catch(RemoteCallException e){throw new ReplicationException("", e);}
    }
    
	public void changeReplicationVersion(SyncRootObject currentRoot) throws ReplicationException
    {
		try
        {
	        callWithTypes("changeReplicationVersion", new Class[]{SyncRootObject.class}, new Object[]{currentRoot});
        }
        catch(RemoteCallException e)
        {
			throw new ReplicationException("", e);
        }
    }

}
