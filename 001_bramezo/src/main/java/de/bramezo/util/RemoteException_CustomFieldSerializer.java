/*
 * Writes a RemoteException as one string, its message, and on reading rebuilds it with that
 * message. The static methods do the work and the instance overrides delegate to them.
 */
package de.bramezo.util;

import com.google.gwt.user.client.rpc.CustomFieldSerializer;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.SerializationStreamReader;
import com.google.gwt.user.client.rpc.SerializationStreamWriter;

/**
 * Sends a RemoteException as its message, so the servlets can answer with it also without a
 * serialization policy file (the club web app has none).
 */
public class RemoteException_CustomFieldSerializer extends CustomFieldSerializer<RemoteException>
{
	@Override
	public void deserializeInstance(SerializationStreamReader streamReader, RemoteException instance) throws SerializationException
	{
		deserialize(streamReader, instance);
	}

	/**
	 * Empty because instantiate has already read the only value that serialize writes.
	 */
	public static void deserialize(SerializationStreamReader streamReader, RemoteException instance) throws SerializationException
	{
	}

	@Override
	public void serializeInstance(SerializationStreamWriter streamWriter, RemoteException instance) throws SerializationException
	{
		serialize(streamWriter, instance);
	}

	@Override
	public RemoteException instantiateInstance(SerializationStreamReader streamReader) throws SerializationException
	{
		return instantiate(streamReader);
	}

	public static RemoteException instantiate(SerializationStreamReader streamReader) throws SerializationException
	{
		return new RemoteException(streamReader.readString());
	}

	public static void serialize(SerializationStreamWriter streamWriter, RemoteException instance) throws SerializationException
	{
		streamWriter.writeString(instance.getMessage());
	}

	/**
	 * True makes GWT create the object through instantiateInstance, which reads the message,
	 * instead of through a default constructor.
	 */
	@Override
	public boolean hasCustomInstantiateInstance()
	{
		return true;
	}
}
