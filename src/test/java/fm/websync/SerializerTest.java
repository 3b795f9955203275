/*
 * Checks Serializer's static JSON helpers directly, without any server: connection type arrays,
 * timestamps and advice. The expected strings fix the exact wire forms, so a format change in
 * Serializer has to be matched here.
 */
package fm.websync;

import static org.junit.jupiter.api.Assertions.*;

import fm.DateExtensions;
import fm.NullableDate;
import java.util.Date;
import org.junit.jupiter.api.Test;

class SerializerTest
{
	@Test
	void connectionTypeArraysRoundTripAndUnknownNamesBecomeUnknown() throws Exception
	{
		String json = Serializer.serializeConnectionTypeArray(new ConnectionType[] { ConnectionType.WebSocket, ConnectionType.LongPolling });
		// Connection types are written as lower-case wire names, "websocket" and "long-polling".
		assertEquals("[\"websocket\",\"long-polling\"]", json);
		assertArrayEquals(new ConnectionType[] { ConnectionType.WebSocket, ConnectionType.LongPolling }, Serializer.deserializeConnectionTypeArray(json));
		// An unknown name such as "smoke" becomes ConnectionType.Unknown in place, and the whole
		// array is not rejected.
		assertArrayEquals(new ConnectionType[] { ConnectionType.Flash, ConnectionType.Unknown }, Serializer.deserializeConnectionTypeArray("[\"flash\",\"smoke\"]"));
		assertEquals("[]", Serializer.serializeConnectionTypeArray(new ConnectionType[0]));
	}

	@Test
	void connectionTypeArrayRejectsWhatIsNotBracketed() throws Exception
	{
		// null comes back for null, for empty text, for the literal null and when either bracket
		// is missing.
		assertNull(Serializer.deserializeConnectionTypeArray(null));
		assertNull(Serializer.deserializeConnectionTypeArray(""));
		assertNull(Serializer.deserializeConnectionTypeArray("null"));
		assertNull(Serializer.deserializeConnectionTypeArray("[\"websocket\""));
		assertNull(Serializer.deserializeConnectionTypeArray("\"websocket\"]"));
	}

	@Test
	void timestampsKeepWholeSecondsInUtc() throws Exception
	{
		// createDate builds the date in UTC; month 3 is March.
		Date date = DateExtensions.createDate(2014, 3, 5, 9, 7, 2);
		String json = Serializer.serializeTimestamp(new NullableDate(date));
		// Seconds are whole and written with a fixed ".00" fraction, so the round trip gives back
		// an equal Date.
		assertEquals("\"2014-03-05T09:07:02.00\"", json);
		assertEquals(date, Serializer.deserializeTimestamp(json));
		// A NullableDate with no value is written as the JSON literal null.
		assertEquals("null", Serializer.serializeTimestamp(new NullableDate()));
	}

	@Test
	void malformedTimestampsFallBackToNow() throws Exception
	{
		// The bad forms are: null, a space in place of T, a missing day, a missing fraction, and
		// non-digit seconds.
		for (String bad : new String[] { "null", "\"2014-03-05 09:07:02.00\"", "\"2014-03T09:07:02.00\"", "\"2014-03-05T09:07:02\"", "\"2014-03-05T09:07:xx.00\"" })
		{
			long before = System.currentTimeMillis();
			// Each bad form is read as the current time, shown by the result falling between clock
			// readings taken before and after.
			long parsed = Serializer.deserializeTimestamp(bad).getTime();
			assertTrue(parsed >= before && parsed <= System.currentTimeMillis(), bad);
		}
	}

	@Test
	void unknownReconnectAdviceIsDroppedWithoutFailingTheAdvice() throws Exception
	{
		// An unknown reconnect value leaves reconnect without a value, and the interval of 5 is
		// still read.
		Advice advice = Serializer.deserializeAdvice("{\"reconnect\":\"sometimes\",\"interval\":5}");
		assertFalse(advice.getReconnect().getHasValue());
		assertEquals(5, advice.getInterval().getValue());
	}
}
