/*
 * Checks the Client's publish and subscribe behaviour end to end against a server that the StandIn
 * base class starts for each test. Each test makes clients through newClient or connected and
 * waits on callbacks, either by completing a CompletableFuture or by filling an Inbox, each
 * bounded at ten seconds. The subscriber and the publisher are separate clients, so every delivery
 * has to pass through the server. connected(false) keeps WebSockets on and connected(true) turns
 * them off, so one exchange often mixes both connection types.
 */
package fm.websync;

import static org.junit.jupiter.api.Assertions.*;

import fm.Guid;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.Test;

class PubSubTest extends StandIn
{
	@Test
	void connectsOverWebSocketByDefaultAndRefusesASecondConnect() throws Exception
	{
		Client client = newClient();
		// The helper returns the success args. If connect fails, the failure's exception comes out
		// of await wrapped in an ExecutionException.
		ConnectSuccessArgs success = connect(client, new ConnectArgs());

		assertEquals(ConnectionType.WebSocket, success.getConnectionType());
		assertTrue(client.getIsConnected());
		assertNotNull(client.getClientId());
		// Checking only for null would miss an empty id, so the id must also differ from
		// Guid.empty.
		assertNotEquals(Guid.empty, client.getClientId());

		// A second connect on a connected client is expected to fail through its onFailure
		// callback rather than throw, so the test waits on a future for it.
		CompletableFuture<ConnectFailureArgs> failure = new CompletableFuture<ConnectFailureArgs>();
		ConnectArgs again = new ConnectArgs();
		again.setOnFailure(failure::complete);
		client.connect(again);
		assertEquals("Already connected.", await(failure).getException().getMessage());
	}

	@Test
	void connectsOverLongPollingWhenWebSocketsAreDisabled() throws Exception
	{
		Client client = newClient();
		// This has to be set before connect, because connect picks the transport; here it is
		// expected to pick LongPolling.
		client.setDisableWebSockets(true);
		assertEquals(ConnectionType.LongPolling, connect(client, new ConnectArgs()).getConnectionType());
		assertTrue(client.getIsConnected());
	}

	@Test
	void subscribersReceiveWhatAnotherClientPublishes() throws Exception
	{
		Client subscriber = connected(false);
		Client publisher = connected(true);
		Inbox<SubscribeReceiveArgs> plain = new Inbox<SubscribeReceiveArgs>();
		Inbox<SubscribeReceiveArgs> wildcard = new Inbox<SubscribeReceiveArgs>();
		subscribe(subscriber, new SubscribeArgs(new String[] { "/news" }, plain));
		// The third argument is a tag, and channels are grouped under it.
		SubscribeSuccessArgs tagged = subscribe(subscriber, new SubscribeArgs(new String[] { "/sport/*" }, wildcard, "tagged"));

		assertArrayEquals(new String[] { "/sport/*" }, tagged.getChannels());
		// The tagless getSubscribedChannels counts both subscriptions, two in all. The untagged
		// one is found under the empty tag "" and the tagged one only under "tagged".
		assertEquals(2, subscriber.getSubscribedChannels().length);
		assertArrayEquals(new String[] { "/sport/*" }, subscriber.getSubscribedChannels("tagged"));
		assertArrayEquals(new String[] { "/news" }, subscriber.getSubscribedChannels(""));

		publisher.publish(new PublishArgs("/news", "{\"headline\":\"hello\"}"));
		publisher.publish(new PublishArgs("/sport/tennis", "42"));

		SubscribeReceiveArgs news = plain.next();
		assertEquals("/news", news.getChannel());
		assertEquals("{\"headline\":\"hello\"}", news.getDataJson());
		SubscribeReceiveArgs sport = wildcard.next();
		assertEquals("/sport/tennis", sport.getChannel());
		assertEquals("42", sport.getDataJson());
	}

	@Test
	void publishReportsItsChannelAndDataOrTheServersError() throws Exception
	{
		Client client = connected(true);
		CompletableFuture<PublishSuccessArgs> success = new CompletableFuture<PublishSuccessArgs>();
		PublishArgs publish = new PublishArgs("/chat", "\"hi\"");
		publish.setOnSuccess(success::complete);
		client.publish(publish);
		assertEquals("/chat", await(success).getChannel());
		assertEquals("\"hi\"", await(success).getDataJson());

		CompletableFuture<PublishFailureArgs> failure = new CompletableFuture<PublishFailureArgs>();
		PublishArgs meta = new PublishArgs("/meta/chat", "1");
		meta.setOnFailure(failure::complete);
		client.publish(meta);
		// A publish to a /meta channel is refused by the server and reported through onFailure
		// with error code 403 and the channel it was sent to.
		assertEquals(403, await(failure).getErrorCode());
		assertEquals("/meta/chat", await(failure).getChannel());

		// An empty channel is rejected at the call itself by an exception, not through onFailure.
		Exception empty = assertThrows(Exception.class, () -> client.publish(new PublishArgs("", "1")));
		assertEquals("channel cannot be null.", empty.getMessage());
	}

	@Test
	void unsubscribedChannelsNoLongerArrive() throws Exception
	{
		Client subscriber = connected(false);
		Client publisher = connected(true);
		Inbox<SubscribeReceiveArgs> inbox = new Inbox<SubscribeReceiveArgs>();
		subscribe(subscriber, new SubscribeArgs(new String[] { "/a", "/b" }, inbox));

		CompletableFuture<UnsubscribeSuccessArgs> unsubscribed = new CompletableFuture<UnsubscribeSuccessArgs>();
		UnsubscribeArgs unsubscribe = new UnsubscribeArgs(new String[] { "/a" });
		unsubscribe.setOnSuccess(unsubscribed::complete);
		subscriber.unsubscribe(unsubscribe);
		// forced is false when the client asked to unsubscribe itself, unlike the unsubscribe
		// raised by disconnect below.
		assertFalse(await(unsubscribed).getForced());
		assertArrayEquals(new String[] { "/b" }, subscriber.getSubscribedChannels());

		publisher.publish(new PublishArgs("/a", "1"));
		publisher.publish(new PublishArgs("/b", "2"));
		// Had "/a" still been delivered, it would show up either as the first entry here or as one
		// left in the queue, which the next line checks.
		assertEquals("/b", inbox.next().getChannel());
		assertTrue(inbox.received.isEmpty());
	}

	@Test
	void disconnectForcesUnsubscribesAndTheClientCanConnectAgain() throws Exception
	{
		Client client = connected(false);
		Inbox<SubscribeReceiveArgs> inbox = new Inbox<SubscribeReceiveArgs>();
		subscribe(client, new SubscribeArgs(new String[] { "/a" }, inbox));
		Guid firstId = client.getClientId();

		Inbox<UnsubscribeSuccessArgs> forced = new Inbox<UnsubscribeSuccessArgs>();
		// This listener sits on the client rather than on any call's args, so it also catches the
		// unsubscribe that disconnect raises on its own.
		client.addOnUnsubscribeSuccess(forced);
		CompletableFuture<DisconnectCompleteArgs> done = new CompletableFuture<DisconnectCompleteArgs>();
		DisconnectArgs disconnect = new DisconnectArgs();
		disconnect.setOnComplete(done::complete);
		client.disconnect(disconnect);

		assertNull(await(done).getException());
		// Disconnecting drops each subscription as a forced unsubscribe that lists its channels,
		// here just "/a".
		UnsubscribeSuccessArgs unsubscribed = forced.next();
		assertTrue(unsubscribed.getForced());
		assertArrayEquals(new String[] { "/a" }, unsubscribed.getChannels());
		assertFalse(client.getIsConnected());
		assertEquals(0, client.getSubscribedChannels().length);

		// The same Client object can connect again, and the handshake gives it a new client id.
		connect(client, new ConnectArgs());
		assertTrue(client.getIsConnected());
		assertNotEquals(firstId, client.getClientId());
	}
}
