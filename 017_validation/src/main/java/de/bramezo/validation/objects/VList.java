/*
 * Keeps a list of elements as a validateable value and acts as a container that exposes nested
 * validateable objects and containers. Insert, remove and clear build a new ArrayList and hand it
 * to setValue with events, instead of changing the list that getValue wraps. Adding or removing an
 * element that is itself a ValidateableObject or ValidateableObjectContainer notifies registered
 * listeners with an old/new pair, where null marks the missing side.
 */
package de.bramezo.validation.objects;

import de.bramezo.validation.AbstractValidateableObject;
import de.bramezo.validation.ValidateableCollector;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidateableObjectContainer;
import de.bramezo.validation.ValidateableObjectContainerEvent;
import de.bramezo.validation.ValidateableObjectEvent;
import de.bramezo.validation.ValidateableObjectListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VList<E> extends AbstractValidateableObject<List<E>> implements ValidateableObjectContainer
{
	static final long serialVersionUID = 99;

	private transient ValidateableCollector collector;

	/**
	 * Created lazily on the first addValidateableObjectListener; null means no listener has been
	 * added. Being transient, it is left out of Java serialization.
	 */
	private transient List<ValidateableObjectListener> listeners;

	public VList()
	{
		super(List.class);
	}

	/**
	 * Returns the storedValue of the VList. This is NOT a defensive copy!<br> Do not modify
	 * storedValue WITHOUT calling setStoredValue!<br> If you don't know what storedValue is read the
	 * documentation for ValidationObject!
	 */
	public List<E> getStoredValue()
	{
		return super.getStoredValue();
	}

	/**
	 * Returns a unmodifiable List of VList objects unlike getStoredValue() that returns the stored list
	 * itself
	 */
	public List<E> getValue()
	{
		List<E> list = super.getValue();
		return list != null ? Collections.unmodifiableList(list) : null;
	}

	/**
	 * sorts the Vlist + the underling List<E>
	 */
	public void sort(Comparator<E> comp)
	{
		// Sorts the list returned by the base getValue in place. No setValue call follows, so no
		// change event is raised here.
		if (super.getValue() != null)
		{
			Collections.sort(super.getValue(), comp);
		}
	}

	/**
	 * sorts the Vlist + the underling List<E>. The elements must implement Comparable.
	 */
	public void sort()
	{
		if (super.getValue() != null)
		{
			// The raw Comparable cast lets Collections.sort run on any element type; elements that
			// are not mutually comparable make it throw ClassCastException.
			@SuppressWarnings("unchecked")
			List<Comparable> list = (List<Comparable>)super.getValue();
			Collections.sort(list);
		}
	}

	/**
	 * add objet only if TObject.equals(object) is supported correct!!!
	 */
	public boolean add(E obj)
	{
		// Appends by inserting at size(); with three elements the new one goes to index 3.
		return insert(obj, size());
	}

	/**
	 * add objet only if TObject.equals(object) is supported correct!!!
	 */
	public boolean add(int index, E obj)
	{
		return insert(obj, index);
	}

	/**
	 * add objet only if TObject.equals(object) is supported correct
	 */
	public boolean insert(E obj, int index)
	{
		// getValue returns an unmodifiable view, so a copy is edited and passed back to setValue.
		// A null list starts empty, so only index 0 is valid then; a larger index throws
		// IndexOutOfBoundsException from ArrayList.add.
		List<E> value = getValue();
		if (value == null)
		{
			value = new ArrayList<E>();
		}
		else
		{
			value = new ArrayList<E>(value);
		}
		value.add(index, obj);
		setValue(value, true);
		// The two checks are independent, so an element that is both a container and a
		// validateable object fires two events. A null old side marks an addition.
		if (obj instanceof ValidateableObjectContainer)
		{
			fireValidateableObjectContainerChanged(null, (ValidateableObjectContainer)obj);
		}
		if (obj instanceof ValidateableObject)
		{
			fireValidateableObjectChanged(null, (ValidateableObject<?>)obj);
		}
		return true;
	}

	/**
	 * Removes the object at the given index from the vlist.
	 */
	public E remove(int row)
	{
		// With a null list nothing is removed and null is returned. Otherwise an out-of-range row
		// throws from ArrayList.remove before setValue runs.
		List<E> value = getValue();
		E ret = null;
		if (value != null)
		{

			value = new ArrayList<E>(value);
			ret = value.remove(row);
			setValue(value, true);
		}
		// The removed element is the old side and null the new side, mirroring insert.
		if (ret instanceof ValidateableObjectContainer)
		{
			fireValidateableObjectContainerChanged((ValidateableObjectContainer)ret, null);
		}
		if (ret instanceof ValidateableObject)
		{
			fireValidateableObjectChanged((ValidateableObject<?>)ret, null);
		}
		return ret;
	}

	/**
	 * Removes an object from the vlist but only if equals returns true for this object.
	 */
	public boolean remove(E obj)
	{
		List<E> value = getValue();
		boolean ret = false;
		if (value != null)
		{
			// indexOf uses equals, so the first equal element is removed, which need not be the
			// same instance. Only one occurrence is removed per call.
			int index = value.indexOf(obj);
			if (index >= 0)
			{
				ret = true;
				remove(index);
			}
		}
		return ret;
	}

	private void fireValidateableObjectContainerChanged(ValidateableObjectContainer oldObject, ValidateableObjectContainer newObject)
	{
		ValidateableObjectContainerEvent evt = new ValidateableObjectContainerEvent(this, oldObject, newObject);
		if (listeners != null)
		{
			for (ValidateableObjectListener lis : listeners)
			{
				lis.validateableObjectContainerChanged(evt);
			}
		}
	}

	private void fireValidateableObjectChanged(ValidateableObject<?> oldObject, ValidateableObject<?> newObject)
	{
		ValidateableObjectEvent evt = new ValidateableObjectEvent(this, oldObject, newObject);
		if (listeners != null)
		{
			for (ValidateableObjectListener lis : listeners)
			{
				lis.validateableObjectChanged(evt);
			}
		}
	}

	public int size()
	{
		if (this.getValue() == null)
		{
			return 0;
		}
		else
		{
			return this.getValue().size();
		}
	}

	public E get(int i)
	{
		// Returns null for a null list, but an out-of-range index on a non-null list throws.
		E value = null;
		if (getValue() != null)
		{
			value = getValue().get(i);
		}
		return value;
	}

	public boolean contains(E value)
	{
		List<E> list = getValue();
		if (list != null)
		{
			return list.contains(value);
		}
		return false;
	}

	public void clear()
	{
		// Replaces the value with an empty list rather than null, so size() then returns 0 and
		// insert works from index 0. No per-element removal events are fired.
		List<E> value = new ArrayList<E>();
		setValue(value, true);
	}

	protected void initCollector()
	{
	}

	/**
	 * Collects the direct elements that are validateable objects, then adds the objects reported
	 * by each direct child container. Deeper nesting is left to those containers' own
	 * getValidateableObjects.
	 */
	public List<ValidateableObject<?>> getValidateableObjects()
	{
		List<ValidateableObject<?>> list = new ArrayList<ValidateableObject<?>>();
		for (int i = 0; i < size(); i++)
		{
			if (get(i) instanceof ValidateableObject)
			{
				list.add((ValidateableObject<?>)get(i));
			}
		}
		List<ValidateableObjectContainer> conts = getValidateableObjectContainers(false);
		for (int i = 0; i < conts.size(); i++)
		{
			list.addAll(conts.get(i).getValidateableObjects());
		}

		return list;

	}

	public List<ValidateableObjectContainer> getValidateableObjectContainers(boolean recursive)
	{
		List<ValidateableObjectContainer> list = new ArrayList<ValidateableObjectContainer>();
		for (int i = 0; i < size(); i++)
		{
			if (get(i) instanceof ValidateableObjectContainer)
			{
				list.add((ValidateableObjectContainer)get(i));
			}
		}
		if (recursive)
		{
			// Direct containers come first, then each one's descendants in order. With direct
			// children A and C, where A holds B, the result is [A, C, B].
			List<ValidateableObjectContainer> flist = new ArrayList<ValidateableObjectContainer>(list);
			for (int i = 0; i < list.size(); i++)
			{
				ValidateableObjectContainer vc = list.get(i);
				flist.addAll(vc.getValidateableObjectContainers(recursive));
			}
			list = flist;
		}
		return list;
	}

	public void addValidateableObjectListener(ValidateableObjectListener listener)
	{
		// Duplicates are not filtered, so a listener added twice is called twice. Removal drops
		// only its first occurrence.
		if (listeners == null)
		{
			listeners = new ArrayList<ValidateableObjectListener>();
		}
		listeners.add(listener);
	}

	public void removeValidateableObjectListener(ValidateableObjectListener listener)
	{
		if (listeners != null)
		{
			listeners.remove(listener);
		}
	}
}
