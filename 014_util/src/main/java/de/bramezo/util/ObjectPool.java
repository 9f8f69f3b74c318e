/*
 * Keeps released objects in a stack per exact runtime class and hands them back out before
 * creating new ones. pools is guarded by its own lock. limits is a synchronized map, because
 * setLimit changes it without taking that lock. An optional per-class limit caps how many objects
 * a pool keeps.
 */
package de.bramezo.util;

import de.bramezo.log.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ObjectPool
{
    private static Map<Class<?>, Stack> pools = new HashMap<Class<?>, Stack>();
    private static Map<Class<?>, Integer> limits = Collections.synchronizedMap(new HashMap<Class<?>, Integer>());

    private ObjectPool()
    {
    }

    /**
     * Creates an instance by reflection when the pool for the class is empty.
     */
    public final static <T> T getInstance(Class<T> clazz)
    {
        return getInstance(clazz, true);
    }

    public final static <T> T getInstance(Class<T> clazz, boolean createViaReflectionIfNoneExists)
    {
        Object result = null;
        synchronized(pools)
        {
            Stack stack = pools.get(clazz);
            if(stack == null)
            {
                stack = new Stack();
                pools.put(clazz, stack);
            }
            if(!stack.empty())
            {
                // Objects come back in the reverse order of their release.
                result = stack.pop();
            }
            else if(createViaReflectionIfNoneExists)
            {
                try
                {
                    // Requires an accessible no-argument constructor. If creation fails, the
                    // exception is logged and null is returned.
                    result = clazz.newInstance();
                } catch(Exception e)
                {
                    Log.getRootLogger().log(e);
                }
            }
        }
        return (T) result;
    }

    /**
     * The pool is chosen by obj.getClass(), so a subclass instance goes to its own pool.
     */
    public final static void releaseObject(Object obj)
    {
        synchronized(pools)
        {
            Class clazz = obj.getClass();
            Stack stack = pools.get(clazz);
            if(stack == null)
            {
                stack = new Stack();
                pools.put(clazz, stack);
            }
            Integer limit = limits.get(clazz);
            // With a limit of 2, a third release while two objects are pooled is discarded. A
            // limit of 0 keeps nothing.
            if(limit == null || stack.size() < limit.intValue())
            {
                stack.push(obj);
            }
        }
    }

    /**
     * A negative number removes the limit, so the pool becomes unbounded.
     */
    public final static void setLimit(Class<?> clazz, int number)
    {
        if(number < 0)
        {
            limits.remove(clazz);
        }
        else
        {
            limits.put(clazz, new Integer(number));
        }
    }
    
    /**
     * Logs the pool size per class and the total at the given level.
     */
    public static void logContent(long level)
    {
        long counter = 0;
        Log.getRootLogger().log(level, "ObjectPool content:");
        synchronized(pools)
        {
            for(Class clazz : pools.keySet())
            {
                Stack stack = pools.get(clazz);
                Log.getRootLogger().log(level, clazz.getName() + ": " + stack.size());
                counter += stack.size();
            }
        }
        Log.getRootLogger().log(level, "Total Number of Objects in Pool: " + counter);
    }
}
