/*
 * Grants threads exclusive ownership of arbitrary objects, keyed by equals in a map from object to
 * owning thread, with waiting done through wait and notifyAll on that map. Locking is reentrant
 * but not counted, so a single unlock releases an object however often its owner locked it. Every
 * ObjectLock registers itself in a static list that a daemon thread walks every 10 seconds,
 * releasing locks whose owner thread has died. getInstance returns one shared default instance.
 */
package de.bramezo.util.rcp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ObjectLock
{
	private Map<Object, Thread> locks = new HashMap<Object, Thread>();

	private static LockCheckThread lockCheckThread = new LockCheckThread();

	/**
	 * Must be initialized before defaultInstance, whose constructor adds to it; the list keeps
	 * every ObjectLock ever created.
	 */
	private static List<ObjectLock> objectLocks = new ArrayList<ObjectLock>();
	
	private static ObjectLock defaultInstance = new ObjectLock();

	static
	{
		// Starts the watcher only after all static fields above exist.
		lockCheckThread.start();
	}

	public ObjectLock()
	{
		objectLocks.add(this);
	}
	
	public static ObjectLock getInstance()
	{
		return defaultInstance;
	}

	public void lock(Object o)
	{
		synchronized (locks)
		{
			Thread lockedBy = locks.get(o);
			Thread currentThread = Thread.currentThread();
			// The owning thread relocks at once; any other thread waits until the object is free.
			while (lockedBy != null && !lockedBy.equals(currentThread))
			{
				try
				{
					// Waiting releases the map's monitor; unlock, unlockAllCurrentThread and the
					// watcher wake the waiters.
					locks.wait();
				}
				catch (InterruptedException e)
				{
					// Interrupts are ignored
				}
				lockedBy = locks.get(o);
			}
			locks.put(o, currentThread);
		}
	}

	public boolean tryLock(Object o, long timeout)
	{
		boolean result = false;
		synchronized (locks)
		{
			Thread lockedBy = null;
			Thread currentThread = Thread.currentThread();
			// The deadline is fixed once; each wait lasts at most 50 ms before the owner is
			// checked again.
			long end = System.currentTimeMillis()+timeout;
			while (System.currentTimeMillis() < end)
			{
				lockedBy = locks.get(o);
				if (lockedBy == null || lockedBy.equals(currentThread))
				{
					break;
				}
				try
				{
					locks.wait(50);
				}
				catch (InterruptedException e)
				{

				}
			}
			// A final check after the loop lets a timeout of 0 or less still succeed when the
			// object is free.
			lockedBy = locks.get(o);
			if (lockedBy == null || lockedBy.equals(currentThread))
			{
				locks.put(o, currentThread);
				result = true;
			}
				
		}
		return result;
	}
	
	public void unlock(Object o, boolean ignoreNotOwned)
	{
		synchronized (locks)
		{
			// lock first makes this thread the owner, so releasing an object held by another
			// thread blocks until that thread lets go; the nested monitor is reentrant and wait
			// releases it.
			if (!ignoreNotOwned)
			{
				lock(o);
			}
			locks.remove(o);
			locks.notifyAll(); // notify all others
		}
	}

	public void unlockAllCurrentThread()
	{
		synchronized (locks)
		{
			// Removes every entry owned by the calling thread, whatever the object.
			Iterator<Thread> it = locks.values().iterator();
			Thread me = Thread.currentThread();
			while (it.hasNext())
			{
				if (it.next() == me)
				{
					it.remove(); 
				}
			}
			locks.notifyAll(); // notify all others
		}
	}

	static class LockCheckThread extends Thread
	{
		public LockCheckThread()
		{
			super("LockCheckThread");
			setDaemon(true);
		}

		@Override
		public void run()
		{
			while (true)
			{
				for(ObjectLock objectLock : objectLocks)
				{
				    synchronized (objectLock.locks)
	                {
	                    // Iterates over a copy because unlock removes entries from the map.
	                    List<Object> keys = new ArrayList<Object>(objectLock.locks.keySet());
	                    for(Object key : keys)
	                    {
	                        Thread thread = objectLock.locks.get(key);
	                        if (thread != null && !thread.isAlive())
	                        {
	                            objectLock.unlock(key, true);
	                        }
	                    }
	                }
				}
				try
				{
					// A lock held by a dead thread is therefore freed up to about 10 seconds
					// later.
					Thread.sleep(10000);
				}
				catch (InterruptedException e)
				{
					// Interrupts are ignored
				}
			}
		}
	}

	public static void main(String[] args)
	{
		ObjectLock lock = new ObjectLock();
		String s = "Locked";
		lock.lock(s);
		// Prints true, since the same thread already owns the object.
		System.out.println(lock.tryLock(s, 3000));
	}
}
