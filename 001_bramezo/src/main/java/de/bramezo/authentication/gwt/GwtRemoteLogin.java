/*
 * GWT RPC contract for logging in, keeping a session alive, and recovering the session already
 * stored on the server.
 */
package de.bramezo.authentication.gwt;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import de.bramezo.authentication.Session;
import de.bramezo.util.GUID;
import de.bramezo.util.RemoteException;

/**
 * Served at remotelogin, relative to the module base URL.
 */
@RemoteServiceRelativePath("remotelogin")
public interface GwtRemoteLogin extends RemoteService
{
	public Session login(String username, char[] password) throws RemoteException;
	
	public void keepSessionAlive(GUID id) throws RemoteException;
	
	public Session recoverSession() throws RemoteException;
}
