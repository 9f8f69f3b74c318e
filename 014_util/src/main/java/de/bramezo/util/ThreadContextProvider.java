/*
 * Holds one global provider of a per-thread context. Constructing a second subclass instance
 * throws, and getInstance returns null until the first one exists.
 */
package de.bramezo.util;

public abstract class ThreadContextProvider
{
    private static ThreadContextProvider instance;
    
    protected ThreadContextProvider()
    {
        if(instance != null)
        {
            throw new RuntimeException("Duplicate initialization of " + getClass().getName());
        }
        // The first constructed instance becomes the global provider.
        instance = this;
    }
    
    public static ThreadContextProvider getInstance()
    {
        return instance;
    }
    
    public abstract Object getThreadContext();
}
