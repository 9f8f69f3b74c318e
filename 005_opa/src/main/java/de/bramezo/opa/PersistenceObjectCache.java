package de.bramezo.opa;

import de.bramezo.log.Log;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * This object represents a cache for all loaded objects.
 * Objects are held weakly and dropped once they are collected.
 */
class PersistenceObjectCache
{
	private static final Log LOG = Log.getLogger(PersistenceObjectCache.class);
    /**
     * Maps keys to holders that keep only a weak reference. An entry stays until remove is called,
     * or until cleanUp dequeues the reference of its collected object.
     */
    private Map<Object, CachedObject> objects = new HashMap<Object, CachedObject>();
    private ReferenceQueue refQueue = new ReferenceQueue();

    /**
     * Purges entries for collected objects first. A returned holder can still give null from
     * getObject if collection happens afterwards.
     */
    public CachedObject get(Object key)
    {

        cleanUp();
        return objects.get(key);
    }

    /**
     * Creates an Object to put into the cache.
     * This method can be overwritten to create a structure not implemented
     * by default.
     */
	public CachedObject createCachedObject(String key, Object object, int depth)
	{
		return new CachedObject(key, object, depth);
	}

	/**
	 * Puts an object into the cache.
	 */
    public CachedObject put(String key, Object object, int depth)
    {
        CachedObject cobject = createCachedObject(key, object, depth);
        // Replaces any holder already stored under the same key.
        objects.put(key, cobject);
        return cobject;
    }

    private void cleanUp()
    {
        WeakReferenceWithKey ref = (WeakReferenceWithKey) refQueue.poll();
        while (ref != null)
        {
            // Only the holder of this reference goes; a newer holder put under the same key stays.
            CachedObject cobject = objects.get(ref.getKey());
            if (cobject != null && cobject.ref == ref)
            {
                objects.remove(ref.getKey());
            }
            ref = (WeakReferenceWithKey) refQueue.poll();
        }
    }

    /**
     * Carries the cache key so that cleanUp can locate the map entry once the reference is
     * dequeued.
     */
    class WeakReferenceWithKey extends WeakReference
    {

        private Object key;

        public WeakReferenceWithKey(Object key, Object referent, ReferenceQueue q)
        {
            super(referent, q);
            this.key = key;
        }

        public Object getKey()
        {
            return key;
        }

    }

    class CachedObject
    {

        private int depth;
        private WeakReferenceWithKey ref;
        private String key;

        public CachedObject(String key, Object object, int depth)
        {
            this.depth = depth;
            this.key = key;
            // Registered with the cache's queue, so collection of the object is reported to
            // cleanUp.
            ref = new WeakReferenceWithKey(key, object, refQueue);
        }

        public int getDepth()
        {
            return depth;
        }

        public void setDepth(int depth)
        {
            this.depth = depth;
        }

        public String getKey()
        {
            return key;
        }

        public Object getObject()
        {
            return ref.get();
        }

    }

    public void remove(String key)
    {
        objects.remove(key);
    }
}
