/*
 * Base class for the Client tests. Before each test it starts a StandInServer on a port the system
 * picks; after each test it disconnects every still-connected client made through newClient and
 * stops the server. The connect and subscribe helpers turn the Client's callback-based calls into
 * blocking ones, and Inbox and await limit every wait to ten seconds, so a missing callback fails
 * the test instead of hanging it.
 */
package fm.websync;

import fm.SingleAction;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import server.StandInServer;

/** Starts the stand-in server on a free port for each test, and waits for callbacks. */
abstract class StandIn
{
	/**
	 * This timeout is passed to every StandInServer made here, including those made in
	 * restartServer.
	 */
	static final int serverTimeout = 1000;

	StandInServer server;
	/**
	 * Only clients added to this list are disconnected after a test.
	 */
	final List<Client> clients = new ArrayList<Client>();

	@BeforeEach
	void startServer() throws Exception
	{
		server = new StandInServer(0, serverTimeout);
		server.start();
	}

	@AfterEach
	void stopServer() throws Exception
	{
		for (Client client : clients)
			if (client.getIsConnected())
				client.disconnect();
		server.stop();
	}

	Client newClient() throws Exception
	{
		Client client = new Client(server.getUrl());
		clients.add(client);
		return client;
	}

	Client connected(boolean disableWebSockets) throws Exception
	{
		Client client = newClient();
		client.setDisableWebSockets(disableWebSockets);
		connect(client, new ConnectArgs());
		return client;
	}

	static ConnectSuccessArgs connect(Client client, ConnectArgs args) throws Exception
	{
		CompletableFuture<ConnectSuccessArgs> done = new CompletableFuture<ConnectSuccessArgs>();
		args.setOnSuccess(done::complete);
		// A failure completes the future exceptionally, so await throws with the failure's
		// exception as the cause.
		args.setOnFailure(e -> done.completeExceptionally(e.getException()));
		client.connect(args);
		return await(done);
	}

	static SubscribeSuccessArgs subscribe(Client client, SubscribeArgs args) throws Exception
	{
		CompletableFuture<SubscribeSuccessArgs> done = new CompletableFuture<SubscribeSuccessArgs>();
		// Only onSuccess is set, so a failed subscribe shows up as await timing out.
		args.setOnSuccess(done::complete);
		client.subscribe(args);
		return await(done);
	}

	/** A receiver that keeps what arrives, to wait for in order. */
	static class Inbox<T> implements SingleAction<T>
	{
		/**
		 * A blocking queue, because callbacks arrive on the client's threads while the test thread
		 * waits on them.
		 */
		final java.util.concurrent.LinkedBlockingQueue<T> received = new java.util.concurrent.LinkedBlockingQueue<T>();

		public void invoke(T args)
		{
			received.add(args);
		}

		T next() throws Exception
		{
			// poll gives null after ten seconds with nothing queued, and that null becomes the
			// AssertionError below.
			T args = received.poll(10, TimeUnit.SECONDS);
			if (args == null)
				throw new AssertionError("Nothing arrived.");
			return args;
		}
	}

	static <T> T await(CompletableFuture<T> future) throws Exception
	{
		// After ten seconds, get throws a TimeoutException.
		return future.get(10, TimeUnit.SECONDS);
	}
}
