/*
 * Returns whatever ThreadContextProvider.getInstance() yields as the thread context.
 */
package de.bramezo.util.gwt;

import de.bramezo.util.ThreadContextProvider;

public class GWTThreadContextProvider extends ThreadContextProvider
{
	public Object getThreadContext()
	{
		return ThreadContextProvider.getInstance();
	}
}
