/*
 * Async counterpart of GwtRemoteLogin. Results arrive through the AsyncCallback, typed Void for
 * keepSessionAlive.
 */
package de.bramezo.authentication.gwt;

import com.google.gwt.user.client.rpc.AsyncCallback;

import de.bramezo.authentication.Session;
import de.bramezo.util.GUID;

public interface GwtRemoteLoginAsync
{

	void login(String username, char[] password, AsyncCallback<Session> callback);

	void keepSessionAlive(GUID id, AsyncCallback<Void> callback);
	
	void recoverSession(AsyncCallback<Session> callback);

}
