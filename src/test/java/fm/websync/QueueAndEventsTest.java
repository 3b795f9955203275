/*
 * Checks the Client's request queue, batching, custom receivers, per-call and static event hooks,
 * exception reporting, synchronous mode and pluggable HTTP transfer. Most tests watch the wire
 * through addOnRequestCreated, whose args list the messages of each outgoing request. nextRequest
 * skips requests led by /meta/connect, so a test sees only the requests its own calls caused.
 * Static hooks on Client and the transfer factory are global, so the tests that set them undo them
 * in finally blocks to keep later tests unaffected.
 */
package fm.websync;

import static org.junit.jupiter.api.Assertions.*;

import fm.DoubleAction;
import fm.EmptyFunction;
import fm.HttpRequestCreatedArgs;
import fm.HttpResponseReceivedArgs;
import fm.NullableBoolean;
import fm.SingleAction;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.Test;

class QueueAndEventsTest extends StandIn
{
	/** The requests a client makes, leaving out its stream. */
	static Message[] nextRequest(Inbox<MessageRequestCreatedArgs> requests) throws Exception
	{
		// Each call takes one request from the inbox and may wait up to ten seconds for it. Only
		// the first message decides whether the request is skipped.
		Message[] messages = requests.next().getRequests();
		// The helper recurses past every /meta/connect request, so a long run of stream requests
		// means one nested call per request.
		return "/meta/connect".equals(messages[0].getBayeuxChannel()) ? nextRequest(requests) : messages;
	}

	@Test
	void aBatchGoesInOneRequestWhenItEnds() throws Exception
	{
		Client client = connected(false);
		Inbox<MessageRequestCreatedArgs> requests = new Inbox<MessageRequestCreatedArgs>();
		client.addOnRequestCreated(requests);
		Inbox<PublishSuccessArgs> published = new Inbox<PublishSuccessArgs>();
		client.addOnPublishSuccess(published);

		// While the batch is open, publishes are held in the client instead of being sent.
		client.startBatch();
		client.publish(new PublishArgs("/one", "1"));
		client.publish(new PublishArgs("/two", "2"));
		assertTrue(client.inBatch());
		// This reads only what has already arrived, without waiting. Every request seen so far
		// must be a /meta/connect one, proving that neither publish left early.
		for (MessageRequestCreatedArgs request : requests.received)
			assertEquals("/meta/connect", request.getRequests()[0].getBayeuxChannel());
		client.endBatch();

		assertFalse(client.inBatch());
		// endBatch sends both publishes in one request of two messages.
		assertEquals(2, nextRequest(requests).length);
		// The two success callbacks may come in either order, so the channels are sorted before
		// they are compared.
		List<String> channels = new ArrayList<String>(List.of(published.next().getChannel(), published.next().getChannel()));
		channels.sort(null);
		assertEquals(List.of("/one", "/two"), channels);
	}

	@Test
	void customReceiversGetDeliveriesUnderTheirChannel() throws Exception
	{
		Client subscriber = connected(false);
		Client publisher = connected(true);
		Inbox<SubscribeReceiveArgs> subscribed = new Inbox<SubscribeReceiveArgs>();
		Inbox<SubscribeReceiveArgs> custom = new Inbox<SubscribeReceiveArgs>();
		subscribe(subscriber, new SubscribeArgs(new String[] { "/w/*" }, subscribed));
		// A custom receiver is keyed by both channel and tag: looking it up without the tag below
		// gives null.
		subscriber.setCustomOnReceiveWithTag("/w/*", "t", custom);
		assertSame(custom, subscriber.getCustomOnReceiveWithTag("/w/*", "t"));
		assertNull(subscriber.getCustomOnReceive("/w/*"));

		publisher.publish(new PublishArgs("/w/x", "1"));
		// One delivery reaches both the custom receiver and the subscription's own receiver.
		assertEquals("/w/x", custom.next().getChannel());
		assertEquals("/w/x", subscribed.next().getChannel());

		// unset returns true when it removed a receiver and false when there was none left to
		// remove.
		assertTrue(subscriber.unsetCustomOnReceiveWithTag("/w/*", "t"));
		assertFalse(subscriber.unsetCustomOnReceiveWithTag("/w/*", "t"));
		publisher.publish(new PublishArgs("/w/y", "2"));
		assertEquals("/w/y", subscribed.next().getChannel());
		// This is checked only after "/w/y" has reached the subscribed inbox, so the removed
		// custom receiver has had its chance to get it.
		assertTrue(custom.received.isEmpty());
	}

	@Test
	void aDeliveryWithNoReceiverIsHeldForTheCustomReceiver() throws Exception
	{
		Client subscriber = connected(true);
		Client publisher = connected(true);
		// The subscriber uses long polling, so every poll it makes is seen here as a request.
		Inbox<MessageRequestCreatedArgs> streams = new Inbox<MessageRequestCreatedArgs>();
		subscriber.addOnRequestCreated(streams);
		Inbox<SubscribeReceiveArgs> custom = new Inbox<SubscribeReceiveArgs>();
		Inbox<SubscribeReceiveArgs> subscribed = new Inbox<SubscribeReceiveArgs>();
		SubscribeArgs subscribe = new SubscribeArgs(new String[] { "/held" }, subscribed);
		// The subscribed receiver is put in place only after this callback, so what arrives now
		// finds none: it is held until the custom receiver is set.
		subscribe.setOnSuccess(e -> {
			try
			{
				publisher.publish(new PublishArgs("/held", "1"));
				// Each request is awaited for up to ten seconds until one whose first message
				// carries the fm.ack extension value "true". Only after that request is the custom
				// receiver set.
				while (!"true".equals(streams.next().getRequests()[0].getExtensionValueJson("fm.ack")))
					;
				subscriber.setCustomOnReceive("/held", custom);
			}
			catch (Exception exception)
			{
				// SingleAction cannot throw checked exceptions, so they are wrapped. If this
				// fails, the custom receiver is never set and custom.next() later fails.
				throw new RuntimeException(exception);
			}
		});
		CompletableFuture<SubscribeCompleteArgs> done = new CompletableFuture<SubscribeCompleteArgs>();
		subscribe.setOnComplete(done::complete);
		subscriber.subscribe(subscribe);
		await(done);

		// The held delivery goes to the custom receiver, and the subscribed receiver set
		// afterwards never sees it.
		assertEquals("1", custom.next().getDataJson());
		assertTrue(subscribed.received.isEmpty());
	}

	@Test
	void requestResponseAndEndEventsFireInOrderAndCancelStopsTheRequest() throws Exception
	{
		Client client = connected(true);
		List<String> order = new ArrayList<String>();
		CompletableFuture<Object> ended = new CompletableFuture<Object>();
		// Each entry records whether the hook's sender is this client and which channel the
		// publish was for.
		DoubleAction<Client, ClientPublishRequestArgs> onRequest = (c, e) -> order.add("request " + (c == client) + " " + e.getMethodArgs().getChannel());
		DoubleAction<Client, ClientPublishResponseArgs> onResponse = (c, e) -> order.add("response " + e.getResponse().getSuccessful());
		// The end hook completes the future with the result of order.add, so await(ended) returns
		// only after "end" is in the list.
		DoubleAction<Client, ClientPublishEndArgs> onEnd = (c, e) -> ended.complete(order.add("end " + e.getMethodArgs().getChannel()));
		// The cancel hook is added after onRequest, so the cancelled publish is still recorded as
		// a request before it is stopped.
		DoubleAction<Client, ClientPublishRequestArgs> cancel = (c, e) -> e.setCancel("/cancelled".equals(e.getMethodArgs().getChannel()));
		// These hooks are static and fire for every Client, which is why they are removed in
		// finally.
		Client.addOnPublishRequest(onRequest);
		Client.addOnPublishRequest(cancel);
		Client.addOnPublishResponse(onResponse);
		Client.addOnPublishEnd(onEnd);
		try
		{
			Inbox<MessageRequestCreatedArgs> requests = new Inbox<MessageRequestCreatedArgs>();
			client.addOnRequestCreated(requests);
			client.publish(new PublishArgs("/cancelled", "1"));
			client.publish(new PublishArgs("/kept", "2"));
			// The first request after the skipped stream requests carries "/kept", so "/cancelled"
			// never went out.
			assertEquals("/kept", nextRequest(requests)[0].getBayeuxChannel());
			await(ended);
			// The cancelled publish gets neither a response hook nor an end hook; only "/kept"
			// runs the full request, response, end sequence.
			assertEquals(List.of("request true /cancelled", "request true /kept", "response true", "end /kept"), order);
		}
		finally
		{
			Client.removeOnPublishRequest(onRequest);
			Client.removeOnPublishRequest(cancel);
			Client.removeOnPublishResponse(onResponse);
			Client.removeOnPublishEnd(onEnd);
		}
	}

	@Test
	void aCallbackExceptionReachesOnUnhandledExceptionThenIsRaisedAsynchronously() throws Exception
	{
		Client client = connected(true);
		RuntimeException thrown = new RuntimeException("from a callback");
		CompletableFuture<Exception> offered = new CompletableFuture<Exception>();
		// The exception thrown by the callback is first handed to this client's
		// onUnhandledException listener.
		client.addOnUnhandledException(e -> offered.complete(e.getException()));
		CompletableFuture<Throwable> raised = new CompletableFuture<Throwable>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// AsyncException rethrows on a new thread of its own, wrapped in a RuntimeException whose
		// message is the source and whose cause is the exception. The default handler catches it
		// there.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> raised.complete(error));
		try
		{
			PublishArgs publish = new PublishArgs("/a", "1");
			publish.setOnSuccess(e -> { throw thrown; });
			client.publish(publish);
			assertSame(thrown, await(offered));
			assertSame(thrown, await(raised).getCause());
			assertEquals("Client -> Publish -> OnSuccess", await(raised).getMessage());
		}
		finally
		{
			// The handler is global to the JVM, so it is restored even when an assertion fails.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	void rawRequestAndResponseHooksReachTheClientsEvents() throws Exception
	{
		Client client = connected(true);
		Inbox<MessageRequestCreatedArgs> requests = new Inbox<MessageRequestCreatedArgs>();
		CompletableFuture<MessageResponseReceivedArgs> response = new CompletableFuture<MessageResponseReceivedArgs>();
		CompletableFuture<HttpRequestCreatedArgs> httpRequest = new CompletableFuture<HttpRequestCreatedArgs>();
		CompletableFuture<HttpResponseReceivedArgs> httpResponse = new CompletableFuture<HttpResponseReceivedArgs>();
		client.addOnRequestCreated(requests);
		// These listeners see every request and response, stream ones included, so each one waits
		// for the first that mentions "/raw".
		client.addOnResponseReceived(e -> { if ("/raw".equals(e.getResponses()[0].getBayeuxChannel())) response.complete(e); });
		client.addOnHttpRequestCreated(e -> { if (e.getRequestArgs().getTextContent().contains("/raw")) httpRequest.complete(e); });
		client.addOnHttpResponseReceived(e -> { if (e.getResponseArgs().getTextContent().contains("/raw")) httpResponse.complete(e); });

		client.publish(new PublishArgs("/raw", "1"));

		assertEquals("/raw", nextRequest(requests)[0].getBayeuxChannel());
		// The message-level and HTTP-level events all name this client as their sender.
		assertSame(client, await(response).getSender());
		assertTrue(await(response).getResponses()[0].getSuccessful());
		assertSame(client, await(httpRequest).getSender());
		assertSame(client, await(httpResponse).getSender());
	}

	@Test
	void aThrowingResponseHookFailsAnAsynchronousSend() throws Exception
	{
		// This test drives the HTTP message transfer directly, without any Client, so the hook's
		// failure is seen where the transfer reports it.
		MessageRequestArgs request = new MessageRequestArgs(new java.util.HashMap<String, String>());
		request.setMessages(new Message[] { new Message("/meta/handshake") });
		request.setUrl(server.getUrl());
		request.setTimeout(10000);
		request.setOnResponseReceived(e -> { throw new IllegalStateException("hook"); });
		CompletableFuture<MessageResponseArgs> response = new CompletableFuture<MessageResponseArgs>();
		MessageTransferFactory.getHttpMessageTransfer().sendAsync(request, response::complete);
		// The hook's exception is not thrown out of sendAsync; it comes back as the exception on
		// the args passed to the callback.
		assertEquals("hook", await(response).getException().getMessage());
	}

	@Test
	void synchronousCallsHaveRunTheirCallbackWhenTheyReturn() throws Exception
	{
		Client client = connected(true);
		// Requests made before the client starts its stream wait in its queue; this one is sent
		// once the stream starts.
		CompletableFuture<PublishSuccessArgs> streaming = new CompletableFuture<PublishSuccessArgs>();
		PublishArgs first = new PublishArgs("/s", "0");
		first.setOnSuccess(streaming::complete);
		client.publish(first);
		await(streaming);
		List<String> done = new ArrayList<String>();
		SubscribeArgs subscribe = new SubscribeArgs(new String[] { "/s" }, e -> { });
		// With the call marked synchronous, onSuccess has already run when subscribe returns, so
		// the list is checked without waiting.
		subscribe.setSynchronous(new NullableBoolean(true));
		subscribe.setOnSuccess(e -> done.add("subscribed"));
		client.subscribe(subscribe);
		assertEquals(List.of("subscribed"), done);

		// Setting synchronous on the client covers this publish, whose own args do not set it.
		client.setSynchronous(new NullableBoolean(true));
		PublishArgs publish = new PublishArgs("/s", "1");
		publish.setOnSuccess(e -> done.add("published"));
		client.publish(publish);
		assertEquals(List.of("subscribed", "published"), done);
	}

	@Test
	void aCustomHttpTransferCarriesTheRequests() throws Exception
	{
		Inbox<Message> sent = new Inbox<Message>();
		// Every HTTP transfer the factory makes from here on is a subclass that records each
		// message before passing the request on to the real send.
		MessageTransferFactory.setCreateHttpMessageTransfer(new EmptyFunction<MessageTransfer>()
		{
			public MessageTransfer invoke()
			{
				return new HttpWebRequestTransfer()
				{
					@Override
					public void sendMessagesAsync(MessageRequestArgs requestArgs, SingleAction<MessageResponseArgs> callback) throws Exception
					{
						for (Message message : requestArgs.getMessages())
							sent.invoke(message);
						super.sendMessagesAsync(requestArgs, callback);
					}
				};
			}
		});
		try
		{
			Client client = connected(true);
			// The handshake made by connected(true) is the first message seen, so the connect went
			// through the recorded transfer.
			assertEquals("/meta/handshake", sent.next().getBayeuxChannel());
			client.publish(new PublishArgs("/custom", "1"));
			// Other messages, such as stream connects, are skipped. Each next() waits up to ten
			// seconds, so the test fails if "/custom" never goes out.
			while (!"/custom".equals(sent.next().getBayeuxChannel()))
				;
		}
		finally
		{
			// The factory is set back to null in finally, so this recording subclass is not left
			// in place for other tests.
			MessageTransferFactory.setCreateHttpMessageTransfer(null);
		}
	}
}
