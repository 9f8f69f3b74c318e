package com.google.gwt.user.client.rpc.core.java.time;

import com.google.gwt.user.client.rpc.CustomFieldSerializer;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.SerializationStreamReader;
import com.google.gwt.user.client.rpc.SerializationStreamWriter;

import java.time.LocalDate;

/**
 * Sends a LocalDate as year, month and day. GWT looks for the serializer of a JRE class in this
 * package (the JVM allows no class of ours in java.time); the client uses the super-source
 * LocalDate.
 */
public class LocalDate_CustomFieldSerializer extends CustomFieldSerializer<LocalDate>
{
	public static void deserialize(SerializationStreamReader streamReader, LocalDate instance) throws SerializationException
	{
		// instantiate has read everything
	}

	public static LocalDate instantiate(SerializationStreamReader streamReader) throws SerializationException
	{
		return LocalDate.of(streamReader.readInt(), streamReader.readInt(), streamReader.readInt());
	}

	public static void serialize(SerializationStreamWriter streamWriter, LocalDate instance) throws SerializationException
	{
		streamWriter.writeInt(instance.getYear());
		streamWriter.writeInt(instance.getMonthValue());
		streamWriter.writeInt(instance.getDayOfMonth());
	}

	@Override
	public void deserializeInstance(SerializationStreamReader streamReader, LocalDate instance) throws SerializationException
	{
		deserialize(streamReader, instance);
	}

	@Override
	public boolean hasCustomInstantiateInstance()
	{
		return true;
	}

	@Override
	public LocalDate instantiateInstance(SerializationStreamReader streamReader) throws SerializationException
	{
		return instantiate(streamReader);
	}

	@Override
	public void serializeInstance(SerializationStreamWriter streamWriter, LocalDate instance) throws SerializationException
	{
		serialize(streamWriter, instance);
	}
}
