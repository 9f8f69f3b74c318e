package de.bramezo.util.rcp;

import de.bramezo.util.ThreadContextProvider;

/**
 * On the JVM the context of a caller is its thread.
 */
public class RCPThreadContextProvider extends ThreadContextProvider
{
    @Override
    public Object getThreadContext()
    {
        return Thread.currentThread();
    }
}
