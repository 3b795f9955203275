/*
 * Checks Message serialization. A handshake reply with advice, an extension and a timestamp
 * round-trips through JSON. Bind and subscribe messages keep their records and channels, while a
 * plain publish drops them. Delivery and service channels resolve as expected. The binary form
 * keeps data bytes and fields. Data JSON is validated unless validation is turned off.
 */
package fm.websync;

import static org.junit.jupiter.api.Assertions.*;

import fm.DateExtensions;
import fm.Guid;
import fm.NullableDate;
import fm.NullableGuid;
import fm.NullableInteger;
import org.junit.jupiter.api.Test;

class MessageTest
{
	@Test
	void handshakeReplyRoundTripsThroughJson() throws Exception
	{
		Message reply = new Message("/meta/handshake");
		Guid clientId = Guid.newGuid();
		reply.setClientId(new NullableGuid(clientId));
		reply.setSuccessful(true);
		reply.setSupportedConnectionTypes(new ConnectionType[] { ConnectionType.WebSocket, ConnectionType.LongPolling });
		reply.setTimestamp(new NullableDate(DateExtensions.createDate(2014, 3, 5, 9, 7, 2)));
		Advice advice = new Advice();
		advice.setInterval(new NullableInteger(100));
		advice.setReconnect(new NullableReconnect(Reconnect.Retry));
		BaseAdvice webSocket = new BaseAdvice();
		webSocket.setReconnect(new NullableReconnect(Reconnect.Handshake));
		advice.setWebSocket(webSocket);
		reply.setAdvice(advice);
		// Set as the fm.timeout extension, this is read back below through getServerTimeout as
		// 25000.
		reply.setExtensionValueJson("fm.timeout", "25000", true);
		reply.setId("7");

		// Wrapping the one message in an array exercises the multiple-message path.
		Message[] back = Message.fromJsonMultiple(Message.toJsonMultiple(new Message[] { reply }));

		assertEquals(1, back.length);
		Message m = back[0];
		assertEquals("/meta/handshake", m.getBayeuxChannel());
		assertEquals(clientId, m.getClientId().getValue());
		assertTrue(m.getSuccessful());
		assertArrayEquals(new ConnectionType[] { ConnectionType.WebSocket, ConnectionType.LongPolling }, m.getSupportedConnectionTypes());
		// The timestamp is checked through its serialized text, so this asserts both the round
		// trip and the format with two fractional digits.
		assertEquals("2014-03-05T09:07:02.00", fm.Serializer.deserializeString(Serializer.serializeTimestamp(m.getTimestamp())));
		assertEquals(100, m.getAdvice().getInterval().getValue());
		assertEquals(Reconnect.Retry, m.getAdvice().getReconnect().getValue());
		assertEquals(Reconnect.Handshake, m.getAdvice().getWebSocket().getReconnect().getValue());
		// LongPolling advice was never set and stays null after the round trip.
		assertNull(m.getAdvice().getLongPolling());
		assertEquals(25000, m.getServerTimeout().getValue());
		assertEquals("7", m.getId());
	}

	@Test
	void bindAndSubscribeRequestsCarryRecordsAndChannelsOnlyForTheirType() throws Exception
	{
		Message bind = new Message("/meta/bind");
		Record record = new Record("name", "{\"a\":1}");
		// The private flag is checked to survive as well.
		record.setPrivate(true);
		bind.setRecords(new Record[] { record });
		Message subscribe = new Message("/meta/subscribe");
		subscribe.setChannels(new String[] { "/a" });
		subscribe.setExtensionValueJson("fm.tag", "\"t\"", true);
		Message publish = new Message("/a");
		// A publish on /a given channels and records; the assertions below show that neither is
		// kept for it.
		publish.setChannels(new String[] { "/b" });
		publish.setRecords(new Record[] { record });

		String json = Message.toJsonMultiple(new Message[] { bind, subscribe, publish });
		Message[] back = Message.fromJsonMultiple(json);

		assertEquals("name", back[0].getRecords()[0].getKey());
		assertEquals("{\"a\":1}", back[0].getRecords()[0].getValueJson());
		assertTrue(back[0].getRecords()[0].getPrivate());
		assertArrayEquals(new String[] { "/a" }, back[1].getChannels());
		// getTag reads fm.tag, and getChannel on the subscribe gives /a rather than
		// /meta/subscribe.
		assertEquals("t", back[1].getTag());
		assertEquals("/a", back[1].getChannel());
		assertNull(back[2].getChannels());
		assertNull(back[2].getRecords());
		// Subscribe channels go out under the subscription key.
		assertTrue(json.contains("\"subscription\":[\"/a\"]"));
	}

	@Test
	void deliveryChannelIsTheSubscriptionAndServiceRepliesGiveTheServedChannel() throws Exception
	{
		Message delivery = Message.fromJson("{\"channel\":\"/a/b\",\"subscription\":\"/a/*\",\"data\":1}");
		assertEquals("/a/*", delivery.getChannel());
		assertEquals("/a/b", delivery.getBayeuxChannel());
		// For /service/x, getChannel strips the prefix and gives /x.
		assertEquals("/x", Message.fromJson("{\"channel\":\"/service/x\"}").getChannel());
		// convertChannelToServiced maps /x to a channel that Message types as Service.
		assertEquals(MessageType.Service, new Message(MetaChannels.convertChannelToServiced("/x")).getType());
		// Unparseable input gives null rather than an exception.
		assertNull(Message.fromJson("not json"));
	}

	@Test
	void binaryRoundTripKeepsDataBytesAndFields() throws Exception
	{
		Message first = new Message("/a");
		first.setDataBytes(new byte[] { 0, 1, 2, (byte)255 });
		first.setId("1");
		Message second = new Message("/b");
		// An empty array checks that zero-length data survives as empty, not null.
		second.setDataBytes(new byte[0]);

		Message[] back = Message.fromBinaryMultiple(Message.toBinaryMultiple(new Message[] { first, second }));

		assertEquals(2, back.length);
		assertArrayEquals(new byte[] { 0, 1, 2, (byte)255 }, back[0].getDataBytes());
		assertEquals("/a", back[0].getBayeuxChannel());
		assertEquals("1", back[0].getId());
		assertArrayEquals(new byte[0], back[1].getDataBytes());
		// Serializing leaves the source message's bytes unchanged.
		assertArrayEquals(new byte[] { 0, 1, 2, (byte)255 }, first.getDataBytes());
	}

	@Test
	void invalidDataJsonThrowsUnlessValidationIsOff() throws Exception
	{
		Message message = new Message("/a");
		assertThrows(Exception.class, () -> message.setDataJson("{bad"));
		// With validation off, malformed JSON is stored and read back verbatim.
		message.setValidate(false);
		message.setDataJson("{bad");
		assertEquals("{bad", message.getDataJson());
	}
}
