/*
 * Session manager whose three-argument authenticate overrides the allowNative setting for a single
 * call by delegating to the two-argument form.
 */
package de.bramezo.authentication.gwt;

import de.bramezo.authentication.Session;
import de.bramezo.authentication.SessionManager;
import de.bramezo.log.Log;

public class GWTSessionManager extends SessionManager
{
	private static final Log LOG = Log.getLogger(GWTSessionManager.class);
	
	/**
	 * Saves the current flag, sets the caller's value, authenticates, then restores the saved
	 * flag. It is synchronized so that concurrent calls on one instance cannot mix their flags.
	 */
	@Override
	public synchronized Session authenticate(String username, char[] password, boolean allowNative) throws Exception
	{
		boolean isAllowNative = isAllowNative();
		setAllowNative(allowNative);
		Session session = authenticate(username, password);
		setAllowNative(isAllowNative);
		return session;
	}
	
	/**
	 * Returns null for every username and password.
	 */
	@Override
	public synchronized Session authenticate(String username, char[] password) throws Exception
	{
		return null;
	}
}
