/*
 * Drives connected Clients end to end. Bind and unbind keep getBoundRecords in step. Notify
 * delivers to another client together with the sender's id and bound records, and service calls
 * are answered with their channel and data. Server-side subscribe, bind, unbind and unsubscribe
 * reach the client's events and state. Byte data goes as a binary body unless binary is disabled.
 * Results are awaited through futures that a callback completes, or through Inbox queues.
 */
package fm.websync;

import static org.junit.jupiter.api.Assertions.*;

import fm.Guid;
import fm.HttpRequestArgs;
import fm.HttpRequestCreatedArgs;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.Test;

class BindNotifyServiceTest extends StandIn
{
	@Test
	void boundRecordsFollowBindAndUnbind() throws Exception
	{
		Client client = connected(true);
		CompletableFuture<BindSuccessArgs> bound = new CompletableFuture<BindSuccessArgs>();
		BindArgs bind = new BindArgs(new Record[] { new Record("name", "\"Ann\""), new Record("age", "31") });
		// The success callback completes the future, so await blocks until the bind reply is
		// handled.
		bind.setOnSuccess(bound::complete);
		client.bind(bind);
		// Both records come back and are then readable by key, with their values kept as raw JSON
		// text.
		assertEquals(2, await(bound).getRecords().length);
		assertEquals("\"Ann\"", client.getBoundRecords().get("name").getValueJson());
		assertEquals("31", client.getBoundRecords().get("age").getValueJson());

		CompletableFuture<UnbindSuccessArgs> unbound = new CompletableFuture<UnbindSuccessArgs>();
		UnbindArgs unbind = new UnbindArgs(new Record[] { new Record("age") });
		unbind.setOnSuccess(unbound::complete);
		client.unbind(unbind);
		assertEquals("age", await(unbound).getRecords()[0].getKey());
		// An unbind the caller asked for is not forced.
		assertFalse(await(unbound).getForced());
		// Only name remains once age is unbound.
		assertEquals(1, client.getBoundRecords().size());

		// A null key makes bind itself throw, with exactly this message.
		Exception nullKey = assertThrows(Exception.class, () -> client.bind(new BindArgs(new Record[] { new Record(null, "1") })));
		assertEquals("key cannot be null.", nullKey.getMessage());

		// A reply that leaves out its records fails the bind.
		client.addOnResponseReceived(e -> { for (Message reply : e.getResponses()) if ("/meta/bind".equals(reply.getBayeuxChannel())) reply.setRecords(null); });
		CompletableFuture<BindFailureArgs> failed = new CompletableFuture<BindFailureArgs>();
		bind = new BindArgs(new Record[] { new Record("city", "\"Oslo\"") });
		bind.setOnFailure(failed::complete);
		client.bind(bind);
		// The failure carries an exception, and the failed bind adds nothing to the local records.
		assertNotNull(await(failed).getException());
		assertFalse(client.getBoundRecords().containsKey("city"));
	}

	@Test
	void notificationsReachTheTargetWithTheNotifyingClient() throws Exception
	{
		Client a = connected(true);
		// b is the notify target; a binds a record first, so the delivery can be checked to carry
		// it.
		Client b = connected(false);
		CompletableFuture<BindSuccessArgs> bound = new CompletableFuture<BindSuccessArgs>();
		BindArgs bind = new BindArgs(new Record[] { new Record("name", "\"Ann\"") });
		bind.setOnSuccess(bound::complete);
		a.bind(bind);
		await(bound);
		Inbox<NotifyReceiveArgs> inbox = new Inbox<NotifyReceiveArgs>();
		b.addOnNotify(inbox);

		a.notify(new NotifyArgs(b.getClientId(), "{\"text\":\"hi\"}", "greeting"));

		NotifyReceiveArgs received = inbox.next();
		assertEquals("{\"text\":\"hi\"}", received.getDataJson());
		// The tag arrives under fm.tag as a JSON string, quotes included.
		assertEquals("\"greeting\"", received.getExtensionValueJson("fm.tag"));
		// The notifying client is identified by a's id and carries a's bound records.
		assertEquals(a.getClientId(), received.getNotifyingClient().getClientId().getValue());
		assertEquals("\"Ann\"", received.getNotifyingClient().getBoundRecords().get("name").getValueJson());
		assertFalse(received.getWasSentByMe());

		CompletableFuture<NotifyFailureArgs> failure = new CompletableFuture<NotifyFailureArgs>();
		// A fresh random Guid names no connected client, and the test expects code 404.
		NotifyArgs unknown = new NotifyArgs(Guid.newGuid(), "1");
		unknown.setOnFailure(failure::complete);
		a.notify(unknown);
		assertEquals(404, await(failure).getErrorCode());
	}

	@Test
	void serviceCallsAreAnsweredOnTheCallersChannel() throws Exception
	{
		Client client = connected(true);
		CompletableFuture<ServiceSuccessArgs> answered = new CompletableFuture<ServiceSuccessArgs>();
		ServiceArgs service = new ServiceArgs("/echo", "{\"n\":1}");
		service.setOnSuccess(answered::complete);
		client.service(service);
		// The reply gives the served channel /echo and echoes the same data.
		assertEquals("/echo", await(answered).getChannel());
		assertEquals("{\"n\":1}", await(answered).getDataJson());
	}

	@Test
	void serverActionsReachTheClientsEvents() throws Exception
	{
		Client client = connected(false);
		Client publisher = connected(true);
		Inbox<SubscribeReceiveArgs> pushed = new Inbox<SubscribeReceiveArgs>();
		Inbox<ServerSubscribeArgs> subscribed = new Inbox<ServerSubscribeArgs>();
		Inbox<ServerUnsubscribeArgs> unsubscribed = new Inbox<ServerUnsubscribeArgs>();
		Inbox<ServerBindArgs> bound = new Inbox<ServerBindArgs>();
		Inbox<ServerUnbindArgs> unbound = new Inbox<ServerUnbindArgs>();
		// The handler returns the pushed Inbox as the receive callback for the server-made
		// subscription, so publications on /pushed land in it.
		client.addOnServerSubscribe(e -> {
			subscribed.invoke(e);
			return pushed;
		});
		client.addOnServerUnsubscribe(unsubscribed);
		client.addOnServerBind(bound);
		client.addOnServerUnbind(unbound);
		// The server calls address this client by its id as a string.
		String id = client.getClientId().toString();

		server.subscribe(id, "", "/pushed");
		assertArrayEquals(new String[] { "/pushed" }, subscribed.next().getChannels());
		// The server-made subscription also shows in the client's subscribed channels.
		assertArrayEquals(new String[] { "/pushed" }, client.getSubscribedChannels());
		publisher.publish(new PublishArgs("/pushed", "7"));
		assertEquals("7", pushed.next().getDataJson());

		server.bind(id, "role", "\"admin\"");
		assertEquals("role", bound.next().getRecords()[0].getKey());
		// A server bind updates the client's own bound records as well as raising the event.
		assertEquals("\"admin\"", client.getBoundRecords().get("role").getValueJson());

		server.unbind(id, "role");
		assertEquals("role", unbound.next().getRecords()[0].getKey());
		// After role is unbound the client holds no records.
		assertTrue(client.getBoundRecords().isEmpty());

		server.unsubscribe(id, "", "/pushed");
		assertArrayEquals(new String[] { "/pushed" }, unsubscribed.next().getChannels());
		// The server unsubscribe also empties the client's subscribed channels.
		assertEquals(0, client.getSubscribedChannels().length);
	}

	@Test
	void bytesTravelAsABinaryBodyUnlessBinaryIsDisabled() throws Exception
	{
		Client subscriber = connected(false);
		Client publisher = connected(true);
		Inbox<SubscribeReceiveArgs> inbox = new Inbox<SubscribeReceiveArgs>();
		subscribe(subscriber, new SubscribeArgs(new String[] { "/bytes" }, inbox));
		Inbox<HttpRequestCreatedArgs> requests = new Inbox<HttpRequestCreatedArgs>();
		// Collects every HTTP request the publisher creates, so the publish request can be picked
		// out.
		publisher.addOnHttpRequestCreated(requests);

		// The cast byte 200 is above 127, so it checks bytes beyond the signed range.
		publisher.publish(new PublishArgs("/bytes", new byte[] { 1, 2, 3, (byte)200 }));
		// By default the bytes go as the request's binary content.
		assertNotNull(publication(requests).getBinaryContent());
		assertArrayEquals(new byte[] { 1, 2, 3, (byte)200 }, inbox.next().getDataBytes());

		publisher.setDisableBinary(true);
		publisher.publish(new PublishArgs("/bytes", new byte[] { 4, 5 }));
		HttpRequestArgs request = publication(requests);
		assertNull(request.getBinaryContent());
		// With binary disabled the body is text holding BAU=, the Base64 of 4 and 5.
		assertTrue(request.getTextContent().contains("\"BAU=\""));
		assertArrayEquals(new byte[] { 4, 5 }, inbox.next().getDataBytes());
	}

	/** The next request that publishes, passing over the stream's. */
	private static HttpRequestArgs publication(Inbox<HttpRequestCreatedArgs> requests) throws Exception
	{
		// Recurses past requests whose text lacks the /bytes channel, waiting on next for each,
		// until a publishing request turns up.
		HttpRequestArgs request = requests.next().getRequestArgs();
		return request.getTextContent().contains("\"/bytes\"") ? request : publication(requests);
	}
}
