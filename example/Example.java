// Example of the library: two clients against a server (such as the stand-in server), showing
// connect, subscribe, publish, notify, bind, service, unsubscribe and disconnect.
package example;

import fm.websync.BindArgs;
import fm.websync.Client;
import fm.websync.ConnectArgs;
import fm.websync.DisconnectArgs;
import fm.websync.NotifyArgs;
import fm.websync.PublishArgs;
import fm.websync.Record;
import fm.websync.ServiceArgs;
import fm.websync.SubscribeArgs;
import fm.websync.UnsubscribeArgs;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Each step below is started, then awaited through its own future, so the steps run strictly one
 * after another.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		// With no argument, the local URL is used; the first argument replaces it.
		String url = args.length > 0 ? args[0] : "http://localhost:8080/pubsub";
		Client alice = new Client(url);
		Client bob = new Client(url);
		connect(alice, "alice");
		connect(bob, "bob");

		// Completed by the subscription's delivery callback, so waiting on it at the publish step
		// blocks until alice actually receives bob's message.
		CompletableFuture<Object> received = new CompletableFuture<Object>();
		CompletableFuture<Object> subscribed = new CompletableFuture<Object>();
		SubscribeArgs subscribe = new SubscribeArgs(new String[] { "/chat" }, e -> received.complete(print("alice received on " + e.getChannel() + ": " + e.getDataJson())));
		subscribe.setOnSuccess(e -> subscribed.complete(print("alice subscribed to /chat")));
		subscribe.setOnFailure(e -> subscribed.completeExceptionally(e.getException()));
		alice.subscribe(subscribe);
		// Waiting here means bob publishes only after alice's subscribe reported success; a
		// subscribe failure completes the future exceptionally, so this wait throws instead.
		wait(subscribed);

		PublishArgs publish = new PublishArgs("/chat", "{\"text\":\"Hello, Alice\"}");
		// Publish has no failure callback, so a failed publish shows up only as a timeout while
		// waiting for the delivery.
		publish.setOnSuccess(e -> print("bob published to " + e.getChannel()));
		bob.publish(publish);
		wait(received);

		CompletableFuture<Object> notified = new CompletableFuture<Object>();
		// Any exception raised while building the line completes the future exceptionally instead
		// of escaping the handler.
		alice.addOnNotify(e -> {
			try
			{
				notified.complete(print("alice was notified: " + e.getDataJson() + " (tag " + e.getExtensionValueJson("fm.tag") + ")"));
			}
			catch (Exception exception)
			{
				notified.completeExceptionally(exception);
			}
		});
		// Addresses alice by the client id she got when connecting.
		bob.notify(new NotifyArgs(alice.getClientId(), "\"Are you there?\"", "question"));
		wait(notified);

		CompletableFuture<Object> bound = new CompletableFuture<Object>();
		BindArgs bind = new BindArgs(new Record[] { new Record("name", "\"Bob\"") });
		// Reads index 0 because exactly one record was bound.
		bind.setOnSuccess(e -> bound.complete(print("bob bound " + e.getRecords()[0].getKey() + " = " + e.getRecords()[0].getValueJson())));
		bind.setOnFailure(e -> bound.completeExceptionally(e.getException()));
		bob.bind(bind);
		wait(bound);

		CompletableFuture<Object> answered = new CompletableFuture<Object>();
		ServiceArgs service = new ServiceArgs("/echo", "{\"ping\":1}");
		service.setOnSuccess(e -> answered.complete(print("bob's service call on " + e.getChannel() + " answered: " + e.getDataJson())));
		service.setOnFailure(e -> answered.completeExceptionally(e.getException()));
		bob.service(service);
		wait(answered);

		CompletableFuture<Object> unsubscribed = new CompletableFuture<Object>();
		UnsubscribeArgs unsubscribe = new UnsubscribeArgs(new String[] { "/chat" });
		unsubscribe.setOnSuccess(e -> unsubscribed.complete(print("alice unsubscribed from " + e.getChannels()[0])));
		unsubscribe.setOnFailure(e -> unsubscribed.completeExceptionally(e.getException()));
		alice.unsubscribe(unsubscribe);
		wait(unsubscribed);

		// Disconnects run in turn, each waiting before the next starts.
		disconnect(alice, "alice");
		disconnect(bob, "bob");
	}

	private static void connect(Client client, String name) throws Exception
	{
		CompletableFuture<Object> done = new CompletableFuture<Object>();
		ConnectArgs connect = new ConnectArgs();
		connect.setOnSuccess(e -> done.complete(print(name + " connected over " + e.getConnectionType() + " as " + client.getClientId())));
		connect.setOnFailure(e -> done.completeExceptionally(e.getException()));
		client.connect(connect);
		wait(done);
	}

	private static void disconnect(Client client, String name) throws Exception
	{
		CompletableFuture<Object> done = new CompletableFuture<Object>();
		DisconnectArgs disconnect = new DisconnectArgs();
		// Only OnComplete is set, so this step has no separate failure path.
		disconnect.setOnComplete(e -> done.complete(print(name + " disconnected")));
		client.disconnect(disconnect);
		wait(done);
	}

	private static Object print(String line)
	{
		System.out.println(line);
		// Returning the line lets one expression both print it and complete a future with it.
		return line;
	}

	private static void wait(CompletableFuture<Object> step) throws Exception
	{
		// Throws TimeoutException after 30 seconds, or ExecutionException wrapping the cause when
		// the step failed; main lets either end the program.
		step.get(30, TimeUnit.SECONDS);
	}
}
