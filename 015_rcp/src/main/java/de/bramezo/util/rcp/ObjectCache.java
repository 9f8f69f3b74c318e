/*
 * Caches values under keys through weak references, so the garbage collector may reclaim any value
 * that nothing else holds strongly. Each reference carries its key and is registered with a
 * reference queue; get and put first drain that queue through cleanUp, removing the map entries of
 * reclaimed values and calling the cleared hook for each key. A shared default instance is
 * available through getDefaultInstance.
 */
package de.bramezo.util.rcp;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ObjectCache<T>
{
    private Map<Object, WeakReference<T>> objects;
    
    private ReferenceQueue<T> refQueue;
    
    private static ObjectCache<Object> defaultInstance = new ObjectCache<Object>();
    
    public ObjectCache()
    {
        objects = new HashMap<Object, WeakReference<T>>();
        refQueue = new ReferenceQueue<T>();
    }
    
    public static ObjectCache<Object> getDefaultInstance()
    {
        return defaultInstance;
    }
    
    /**
     * Returns null both for an unknown key and for a value that has already been reclaimed.
     */
    public T get(Object key)
    {
        cleanUp();
        T val = null;
        WeakReference<T> ref = objects.get(key);
        if(ref != null)
        {
            val = ref.get();
        }
        return val;
    }
    
    public void put(Object key, T value)
    {
        cleanUp();
        // The key travels with the reference so that cleanUp can find the map entry once the value
        // is reclaimed.
        WeakReferenceWithKey<T> ref = new WeakReferenceWithKey<T>(key, value, refQueue);
        objects.put(key, ref);
    }
    
    private synchronized void cleanUp()
    {
        WeakReferenceWithKey ref = (WeakReferenceWithKey) refQueue.poll();
        while(ref != null)
        {
            // A newer value put under the same key stays.
            objects.remove(ref.getKey(), ref);
            // Called for every reclaimed reference, even when a newer value under the same key
            // kept its entry.
            cleared(ref.getKey());
            ref = (WeakReferenceWithKey) refQueue.poll();
        }
    }
    
    /**
     * Empty here; subclasses can override it to react when a key's value is reclaimed.
     */
    protected void cleared(Object key)
    {
        
    }
    
    static class WeakReferenceWithKey<T> extends WeakReference<T>
    {
        private Object key;
        
        public WeakReferenceWithKey(Object key, T referent, ReferenceQueue<T> queue)
        {
            super(referent, queue);
            this.key = key;
        }
        
        public Object getKey()
        {
            return key;
        }
    }
}
