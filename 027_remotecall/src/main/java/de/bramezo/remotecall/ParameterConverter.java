package de.bramezo.remotecall;

/**
 * Turns an object that cannot be serialized into a stand-in that can, and back.
 */
public interface ParameterConverter
{
	public Object toSerializeableObject(Object obj);

	public Object fromSerializeableObject(Object obj);
}
