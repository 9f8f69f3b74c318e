/*
 * Makes GWT RPC transfer a GUID as a single string. serialize writes toString(), and because
 * instantiation is custom, instantiate rebuilds the GUID from that string with GUID.fromString.
 * That leaves deserialize nothing to read. Each instance method delegates to a static method of
 * the same name, following GWT's custom field serializer convention.
 */
package de.bramezo.util;

import com.google.gwt.user.client.rpc.CustomFieldSerializer;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.SerializationStreamReader;
import com.google.gwt.user.client.rpc.SerializationStreamWriter;

public class GUID_CustomFieldSerializer extends CustomFieldSerializer<GUID>
{
	public GUID_CustomFieldSerializer()
	{
	}

	@Override
	public void deserializeInstance(SerializationStreamReader streamReader, GUID instance) throws SerializationException
	{
		deserialize(streamReader, instance);
	}

	public static void deserialize(SerializationStreamReader streamReader, GUID instance) throws SerializationException
	{
		// Nothing left to read, the instance is fully built in instantiate.
	}

	@Override
	public void serializeInstance(SerializationStreamWriter streamWriter, GUID instance) throws SerializationException
	{
		serialize(streamWriter, instance);
	}

	@Override
	public GUID instantiateInstance(SerializationStreamReader streamReader) throws SerializationException
	{
		return instantiate(streamReader);
	}

	public static GUID instantiate(SerializationStreamReader streamReader) throws SerializationException
	{
		// Must read exactly what serialize writes, namely one string, or the stream position goes
		// out of step.
		return GUID.fromString(streamReader.readString());
	}

	public static void serialize(SerializationStreamWriter streamWriter, GUID instance) throws SerializationException
	{
		streamWriter.writeString(instance.toString());
	}

	@Override
	public boolean hasCustomInstantiateInstance()
	{
		return hasCustomInstantiate();
	}

	/**
	 * Returning true makes GWT call instantiate instead of a no-argument constructor, which is
	 * what lets the GUID be built straight from the stream string.
	 */
	public static boolean hasCustomInstantiate()
	{
		return true;
	}

}
