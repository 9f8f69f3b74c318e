/*
 * Asynchronous counterpart of GwtLocalizerService, delivering the bundle text through a callback.
 */
package de.bramezo.util.gwt;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface GwtLocalizerServiceAsync
{
	public void loadLocalizer(String basename, AsyncCallback<String> cb);
}
