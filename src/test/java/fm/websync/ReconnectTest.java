/*
 * Checks how the Client recovers when the server goes away. It covers reconnecting with
 * subscriptions and bound records restored, a WebSocket stream failing only once after a crash,
 * growing waits between connect retries, giving up when retries are off, and failing on handshake
 * replies the client cannot use. restartServer replaces the inherited server field with a new
 * StandInServer on the same port, so the base class's after-each step stops the new server. Tests
 * that build their own addresses or HTTP server manage them themselves.
 */
package fm.websync;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import server.StandInServer;

class ReconnectTest extends StandIn
{
	private void restartServer(int port, boolean crash) throws Exception
	{
		// crash and stop are the server's two ways of going away, and the last test here uses
		// crash to check WebSocket stream failure.
		if (crash)
			server.crash();
		else
			server.stop();
		// The new server uses the same port, so the clients' URL still reaches it.
		server = new StandInServer(port, serverTimeout);
		server.start();
	}

	@Test
	void aForgottenClientReconnectsResubscribesAndRebinds() throws Exception
	{
		Client client = connected(false);
		Client publisher = connected(true);
		Inbox<SubscribeReceiveArgs> inbox = new Inbox<SubscribeReceiveArgs>();
		subscribe(client, new SubscribeArgs(new String[] { "/news" }, inbox));
		CompletableFuture<BindSuccessArgs> bound = new CompletableFuture<BindSuccessArgs>();
		// The record's value is JSON, hence the quoted string.
		BindArgs bind = new BindArgs(new Record[] { new Record("name", "\"Ann\"") });
		bind.setOnSuccess(bound::complete);
		client.bind(bind);
		await(bound);
		Inbox<StreamFailureArgs> streamFailures = new Inbox<StreamFailureArgs>();
		Inbox<ConnectSuccessArgs> connects = new Inbox<ConnectSuccessArgs>();
		Inbox<SubscribeSuccessArgs> subscribes = new Inbox<SubscribeSuccessArgs>();
		Inbox<BindSuccessArgs> binds = new Inbox<BindSuccessArgs>();
		client.addOnStreamFailure(streamFailures);
		client.addOnConnectSuccess(connects);
		client.addOnSubscribeSuccess(subscribes);
		client.addOnBindSuccess(binds);

		// A plain stop, after which each of the client's events is expected once: a stream
		// failure, then a connect flagged as a reconnect, a resubscribe and a rebind.
		restartServer(URI.create(server.getUrl()).getPort(), false);

		assertNotNull(streamFailures.next().getException());
		assertTrue(connects.next().getIsReconnect());
		assertTrue(subscribes.next().getIsResubscribe());
		assertTrue(binds.next().getIsRebind());
		// The bound record survives the reconnect with its JSON value unchanged.
		assertEquals("\"Ann\"", client.getBoundRecords().get("name").getValueJson());

		// A fresh publisher is connected to the new server, and the inbox receiving it shows the
		// subscription was replayed there.
		publisher = connected(true);
		publisher.publish(new PublishArgs("/news", "\"again\""));
		assertEquals("\"again\"", inbox.next().getDataJson());
	}

	@Test
	void aWebSocketStreamFailsOnceWhenTheServerCrashes() throws Exception
	{
		Client client = newClient();
		// A 2000 ms request timeout is set before connecting, and the wait for a second failure
		// below is twice the stream request timeout the client then reports.
		client.setRequestTimeout(2000);
		connect(client, new ConnectArgs());
		Inbox<StreamFailureArgs> streamFailures = new Inbox<StreamFailureArgs>();
		Inbox<ConnectSuccessArgs> connects = new Inbox<ConnectSuccessArgs>();
		client.addOnStreamFailure(streamFailures);
		client.addOnConnectSuccess(connects);

		restartServer(URI.create(server.getUrl()).getPort(), true);

		assertNotNull(streamFailures.next().getException());
		assertTrue(connects.next().getIsReconnect());
		// A second stream failure within that window fails the test. Its stack trace is printed
		// first to show where it came from.
		StreamFailureArgs again = streamFailures.received.poll(2 * client.getStreamRequestTimeout(), TimeUnit.MILLISECONDS);
		if (again != null) again.getException().printStackTrace();
		assertNull(again);
		// Zero wait: by now any second reconnect would already be queued.
		assertNull(connects.received.poll(0, TimeUnit.MILLISECONDS));
	}

	@Test
	void connectRetriesWithBackoffUntilTheServerListens() throws Exception
	{
		int port;
		// Binding port 0 gets a free port, and closing the socket right away leaves nothing
		// listening there.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		Client client = new Client("http://localhost:" + port + StandInServer.PATH);
		clients.add(client);
		Inbox<Long> retriedAt = new Inbox<Long>();
		Inbox<ConnectSuccessArgs> successes = new Inbox<ConnectSuccessArgs>();
		ConnectArgs connect = new ConnectArgs();
		// Only failures flagged for retry record a time, in nanoseconds.
		connect.setOnFailure(e -> {
			if (e.getRetry())
				retriedAt.invoke(System.nanoTime());
		});
		connect.setOnSuccess(successes);
		client.connect(connect);

		long first = retriedAt.next();
		long second = retriedAt.next();
		long third = retriedAt.next();
		// The gap between retries must be at least 450 ms and then at least 950 ms, so the wait
		// grows from one retry to the next.
		assertTrue((second - first) / 1000000 >= 450, "first backoff");
		assertTrue((third - second) / 1000000 >= 950, "second backoff");

		// Once a server listens on that port, the pending retries succeed, and that first success
		// is not a reconnect.
		restartServer(port, false);
		assertFalse(successes.next().getIsReconnect());
		assertTrue(client.getIsConnected());
	}

	@Test
	void connectWithRetryModeNoneFailsOnce() throws Exception
	{
		Client client = new Client("http://localhost:1" + StandInServer.PATH);
		Inbox<ConnectFailureArgs> failures = new Inbox<ConnectFailureArgs>();
		ConnectArgs connect = new ConnectArgs();
		// With RetryMode None, the first failure is final: its retry flag is false and the client
		// stops connecting.
		connect.setRetryMode(ConnectRetryMode.None);
		connect.setOnFailure(failures);
		client.connect(connect);
		assertFalse(failures.next().getRetry());
		assertFalse(client.getIsConnecting());
	}

	@Test
	void aHandshakeReplyTheClientCannotReadFailsTheConnect() throws Exception
	{
		// This handshake reply leaves out the supported connection types.
		String handshake = "[{\"channel\":\"/meta/handshake\",\"id\":\"ID\",\"successful\":true,\"clientId\":\"" + java.util.UUID.randomUUID() + "\"}]";
		// The loop makes two replies, a body sent as application/octet-stream and a JSON handshake
		// with no connection types. Each must fail the connect.
		for (String[] reply : new String[][] { { "application/octet-stream", "x" }, { "application/json", handshake } })
		{
			HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			http.createContext("/", exchange -> {
				// The request's message id is copied into the reply so that the client pairs the
				// reply with its request. If no id is found, an empty one is used.
				java.util.regex.Matcher id = java.util.regex.Pattern.compile("\"id\":\"(\\w+)\"").matcher(new String(exchange.getRequestBody().readAllBytes()));
				byte[] body = reply[1].replace("ID", id.find() ? id.group(1) : "").getBytes();
				exchange.getResponseHeaders().set("Content-Type", reply[0]);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			http.start();
			try
			{
				Client client = new Client("http://localhost:" + http.getAddress().getPort() + "/");
				// WebSockets are off so that the only exchange is this HTTP handshake.
				client.setDisableWebSockets(true);
				Inbox<ConnectFailureArgs> failures = new Inbox<ConnectFailureArgs>();
				ConnectArgs connect = new ConnectArgs();
				connect.setRetryMode(ConnectRetryMode.None);
				connect.setOnFailure(failures);
				client.connect(connect);
				// The content type labels the assertion, so a failure shows which reply was
				// accepted.
				assertNotNull(failures.next().getException(), reply[0]);
				assertFalse(client.getIsConnecting());
			}
			finally
			{
				// Each iteration's HTTP server is stopped even when its assertions fail.
				http.stop(0);
			}
		}
	}
}
