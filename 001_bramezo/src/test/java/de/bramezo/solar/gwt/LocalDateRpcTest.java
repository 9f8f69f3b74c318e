/*
 * Hand-builds a GWT RPC request string that calls getOverviewData with a LocalDate argument. It
 * decodes the string on the server side with RPC.decodeRequest and checks the decoded method and
 * argument. One permissive serialization policy both computes the type signature and is returned
 * by the policy provider lambda, so the payload and the decoder agree on it.
 */
package de.bramezo.solar.gwt;

import static org.junit.Assert.assertEquals;

import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;

import java.time.LocalDate;

import org.junit.Test;

public class LocalDateRpcTest
{
	/**
	 * A browser's getOverviewData call as GWT RPC sends it: the server finds the LocalDate
	 * serializer, checks the type's signature and reads year, month and day.
	 */
	@Test
	public void serverReadsTheDayTheBrowserSends()
	{
		// Allows field serialization both ways for every class and validates nothing, so decoding
		// depends only on the type signature and the LocalDate serializer.
		SerializationPolicy all = new SerializationPolicy()
		{
			@Override
			public boolean shouldDeserializeFields(Class<?> clazz)
			{
				return true;
			}

			@Override
			public boolean shouldSerializeFields(Class<?> clazz)
			{
				return true;
			}

			@Override
			public void validateDeserialize(Class<?> clazz)
			{
			}

			@Override
			public void validateSerialize(Class<?> clazz)
			{
			}
		};
		// The signature is computed against the policy passed in, so using the same policy the
		// decoder receives keeps both sides equal.
		String type = "java.time.LocalDate/" + SerializabilityUtil.getSerializationSignature(LocalDate.class, all);
		String request = "7|0|5|http://localhost/solar/|0A1B|" + GwtSolarService.class.getName() + "|getOverviewData|" + type
			+ "|1|2|3|4|1|5|5|2024|3|15|";
		RPCRequest call = RPC.decodeRequest(request, null, (moduleBase, strongName) -> all);
		assertEquals("getOverviewData", call.getMethod().getName());
		assertEquals(LocalDate.of(2024, 3, 15), call.getParameters()[0]);
	}
}
