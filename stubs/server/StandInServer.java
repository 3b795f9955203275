// Stand-in server, not part of the library: a small in-memory server that speaks PROTOCOL.md (JSON
// messages over HTTP long-polling and a WebSocket) so that the library's tests and example have a
// server to talk to. It reads and builds its JSON with Gson on its own, not through the library.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

public class StandInServer
{
	/** The one URL path the server answers on, for POSTed JSON arrays and the WebSocket alike. */
	public static final String PATH = "/pubsub";

	private final int _timeout;
	private final Server _server = new Server();
	private final ServerConnector _connector = new ServerConnector(_server);
	private final Map<String, Peer> _clients = new ConcurrentHashMap<>();
	private final Set<Session> _sockets = ConcurrentHashMap.newKeySet();
	private volatile boolean _stopping;
	private final ScheduledExecutorService _timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "stand-in-timer");
		thread.setDaemon(true);
		return thread;
	});

	/** A connected client: its subscriptions (channel to tags), bound records and due messages. */
	private static class Peer
	{
		final String id = UUID.randomUUID().toString();
		final String sessionId = UUID.randomUUID().toString();
		final Map<String, Set<String>> subscriptions = new LinkedHashMap<>();
		final Map<String, JsonObject> records = new LinkedHashMap<>();
		final List<JsonObject> due = new ArrayList<>();
		CompletableFuture<JsonArray> held;
	}

	/** Port 0 takes a free port; timeout is how long a /meta/connect is held, in ms. */
	public StandInServer(int port, int timeout)
	{
		_timeout = timeout;
		_connector.setPort(port);
		_server.addConnector(_connector);
		WebSocketUpgradeHandler sockets = WebSocketUpgradeHandler.from(_server, container ->
			container.addMapping(PATH, (upgradeRequest, upgradeResponse, callback) -> _stopping ? null : new SocketEndpoint()));
		sockets.setHandler(new HttpEndpoint());
		_server.setHandler(sockets);
	}

	public static void main(String[] args) throws Exception
	{
		StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, 25000);
		server.start();
		System.out.println("Stand-in server listening on " + server.getUrl());
		server._server.join();
	}

	public void start() throws Exception
	{
		_server.start();
	}

	/**
	 * Refuses new work, says goodbye on every socket, releases every held /meta/connect and drops
	 * every connection, as a server that shuts down would, then stops; the clients' state is lost.
	 */
	public void stop() throws Exception
	{
		_stopping = true;
		_connector.close();
		for (Session socket : _sockets)
			socket.close(1001, "The server is stopping.", org.eclipse.jetty.websocket.api.Callback.NOOP);
		for (Peer peer : _clients.values())
			release(peer, true);
		// Jetty's stop alone can leave connections open, and the closes complete on its threads,
		// which stop must not end first.
		for (int i = 0; i < 100 && !_sockets.isEmpty(); i++)
			Thread.sleep(10);
		_connector.getConnectedEndPoints().forEach(EndPoint::close);
		for (int i = 0; i < 200 && !_connector.getConnectedEndPoints().isEmpty(); i++)
			Thread.sleep(10);
		_server.stop();
		_timer.shutdownNow();
	}

	/** Drops every connection without a word and answers no held /meta/connect, as a crash would. */
	public void crash() throws Exception
	{
		_stopping = true;
		_connector.close();
		_connector.getConnectedEndPoints().forEach(EndPoint::close);
		_server.stop();
		_timer.shutdownNow();
	}

	public String getUrl()
	{
		return "http://localhost:" + _connector.getLocalPort() + PATH;
	}

	private class HttpEndpoint extends Handler.Abstract
	{
		@Override
		public boolean handle(Request request, Response response, Callback callback) throws Exception
		{
			if (_stopping || !PATH.equals(request.getHttpURI().getPath()) || !"POST".equals(request.getMethod()))
			{
				Response.writeError(request, response, callback, _stopping ? 503 : 404);
				return true;
			}
			ByteBuffer buffer = Content.Source.asByteBuffer(request);
			byte[] body = new byte[buffer.remaining()];
			buffer.get(body);
			String contentType = request.getHeaders().get(HttpHeader.CONTENT_TYPE);
			JsonArray messages = contentType != null && contentType.startsWith("application/octet-stream")
				? readBinary(body)
				: JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray();
			String replies = answer(messages).get().toString();
			response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json; charset=utf-8");
			Content.Sink.write(response, true, replies, callback);
			return true;
		}
	}

	@WebSocket
	public class SocketEndpoint
	{
		@OnWebSocketOpen
		public void onOpen(Session session)
		{
			_sockets.add(session);
		}

		@OnWebSocketClose
		public void onClose(Session session, int statusCode, String reason)
		{
			_sockets.remove(session);
		}

		@OnWebSocketMessage
		public void onText(Session session, String text)
		{
			answer(JsonParser.parseString(text).getAsJsonArray()).thenAccept(replies ->
				session.sendText(replies.toString(), org.eclipse.jetty.websocket.api.Callback.NOOP));
		}
	}

	/** A binary body: per message, a length and its JSON without data, then a length and the data. */
	private static JsonArray readBinary(byte[] body)
	{
		ByteBuffer buffer = ByteBuffer.wrap(body);
		JsonArray messages = new JsonArray();
		while (buffer.hasRemaining())
		{
			byte[] json = new byte[buffer.getInt()];
			buffer.get(json);
			byte[] data = new byte[buffer.getInt()];
			buffer.get(data);
			JsonObject message = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
			message.addProperty("data", Base64.getEncoder().encodeToString(data));
			messages.add(message);
		}
		return messages;
	}

	/**
	 * Answers each message in order. A known client's /meta/connect is held: the replies end with
	 * either its lone reply or, in its place, the messages that fell due.
	 */
	private CompletableFuture<JsonArray> answer(JsonArray messages)
	{
		JsonArray replies = new JsonArray();
		JsonObject connect = null;
		Peer streaming = null;
		for (JsonElement element : messages)
		{
			JsonObject message = element.getAsJsonObject();
			Peer peer = find(text(message, "clientId"));
			if ("/meta/connect".equals(text(message, "channel")) && peer != null)
			{
				connect = message;
				streaming = peer;
			}
			else
				replies.add(reply(message, peer));
		}
		if (connect == null)
			return CompletableFuture.completedFuture(replies);
		JsonObject connectReply = succeed(echo(connect));
		return hold(streaming).thenApply(due -> {
			if (due.isEmpty())
				replies.add(connectReply);
			else
				replies.addAll(due);
			return replies;
		});
	}

	private JsonObject reply(JsonObject message, Peer peer)
	{
		JsonObject reply = echo(message);
		String channel = text(message, "channel");
		if ("/meta/handshake".equals(channel))
		{
			Peer created = new Peer();
			_clients.put(created.id, created);
			reply.addProperty("clientId", created.id);
			JsonObject ext = reply.has("ext") ? reply.getAsJsonObject("ext") : new JsonObject();
			ext.addProperty("fm.sessionId", created.sessionId);
			ext.addProperty("fm.timeout", _timeout);
			reply.add("ext", ext);
			JsonArray types = new JsonArray();
			types.add("websocket");
			types.add("long-polling");
			reply.add("supportedConnectionTypes", types);
			return succeed(reply);
		}
		if (peer == null)
		{
			JsonObject advice = new JsonObject();
			advice.addProperty("reconnect", "handshake");
			reply.add("advice", advice);
			return fail(reply, "401::Unknown client.");
		}
		if (channel == null)
			return fail(reply, "400::A message needs a channel.");
		switch (channel)
		{
			case "/meta/disconnect":
				_clients.remove(peer.id);
				release(peer, true);
				return succeed(reply);
			case "/meta/subscribe":
				subscribe(peer, ext(message, "fm.tag"), strings(message.get("subscription")));
				return succeed(reply);
			case "/meta/unsubscribe":
				unsubscribe(peer, ext(message, "fm.tag"), strings(message.get("subscription")));
				return succeed(reply);
			case "/meta/bind":
				bind(peer, message.getAsJsonArray("binding"));
				return succeed(reply);
			case "/meta/unbind":
				unbind(peer, message.getAsJsonArray("binding"));
				return succeed(reply);
			case "/meta/notify":
				Peer target = find(ext(message, "fm.notify"));
				if (target == null)
					return fail(reply, "404::The client to notify is not connected.");
				deliver(target, notification(message.get("data"), message.get("ext") == null ? null : message.getAsJsonObject("ext").get("fm.tag"), peer));
				return succeed(reply);
			default:
				if (channel.startsWith("/service/"))
				{
					copy(message, reply, "data");
					return succeed(reply);
				}
				if (channel.startsWith("/meta/"))
					return fail(reply, "403::Publishing to a meta channel is not allowed.");
				publish(channel, message);
				return succeed(reply);
		}
	}

	/** A reply echoes its request's channel, id, subscription, binding and ext. */
	private static JsonObject echo(JsonObject message)
	{
		JsonObject reply = new JsonObject();
		for (String name : new String[] { "channel", "id", "clientId", "subscription", "binding", "ext" })
			copy(message, reply, name);
		return reply;
	}

	private static JsonObject succeed(JsonObject reply)
	{
		reply.addProperty("successful", true);
		return reply;
	}

	private static JsonObject fail(JsonObject reply, String error)
	{
		reply.addProperty("successful", false);
		reply.addProperty("error", error);
		return reply;
	}

	private static void copy(JsonObject from, JsonObject to, String name)
	{
		if (from.has(name) && !from.get(name).isJsonNull())
			to.add(name, from.get(name).deepCopy());
	}

	private static String text(JsonObject message, String name)
	{
		JsonElement value = message.get(name);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static String ext(JsonObject message, String name)
	{
		return message.get("ext") == null ? null : text(message.getAsJsonObject("ext"), name);
	}

	private static List<String> strings(JsonElement value)
	{
		List<String> list = new ArrayList<>();
		if (value != null && value.isJsonArray())
			value.getAsJsonArray().forEach(item -> list.add(item.getAsString()));
		else if (value != null && !value.isJsonNull())
			list.add(value.getAsString());
		return list;
	}

	/** "/a/*" matches one more segment, "/a/**" any depth below "/a". */
	static boolean matches(String subscription, String channel)
	{
		if (subscription.endsWith("/**"))
			return channel.startsWith(subscription.substring(0, subscription.length() - 2));
		if (subscription.endsWith("/*"))
		{
			String parent = subscription.substring(0, subscription.length() - 1);
			return channel.startsWith(parent) && channel.length() > parent.length() && channel.indexOf('/', parent.length()) < 0;
		}
		return subscription.equals(channel);
	}

	private void publish(String channel, JsonObject message)
	{
		for (Peer peer : _clients.values())
		{
			List<String> matched = new ArrayList<>();
			synchronized (peer)
			{
				for (String subscription : peer.subscriptions.keySet())
					if (matches(subscription, channel))
						matched.add(subscription);
			}
			for (String subscription : matched)
			{
				JsonObject delivery = new JsonObject();
				delivery.addProperty("channel", channel);
				delivery.addProperty("subscription", subscription);
				copy(message, delivery, "data");
				copy(message, delivery, "ext");
				if (delivery.has("ext"))
					delivery.getAsJsonObject("ext").remove("fm.sessionId");
				deliver(peer, delivery);
			}
		}
	}

	private JsonObject notification(JsonElement data, JsonElement tag, Peer from)
	{
		JsonObject ext = new JsonObject();
		ext.add("fm.tag", tag);
		if (from != null)
		{
			JsonObject notifying = new JsonObject();
			notifying.addProperty("clientId", from.id);
			JsonObject boundRecords = new JsonObject();
			synchronized (from)
			{
				for (JsonObject record : from.records.values())
					if (record.get("private") == null || !record.get("private").getAsBoolean())
						boundRecords.add(record.get("key").getAsString(), record.get("value"));
			}
			notifying.add("boundRecords", boundRecords);
			ext.add("fm.notifying", notifying);
		}
		JsonObject notification = new JsonObject();
		notification.addProperty("channel", "/meta/notify");
		notification.add("data", data);
		notification.add("ext", ext);
		return notification;
	}

	private static void subscribe(Peer peer, String tag, List<String> channels)
	{
		synchronized (peer)
		{
			for (String channel : channels)
				peer.subscriptions.computeIfAbsent(channel, c -> new LinkedHashSet<>()).add(tag == null ? "" : tag);
		}
	}

	private static void unsubscribe(Peer peer, String tag, List<String> channels)
	{
		synchronized (peer)
		{
			for (String channel : channels)
			{
				Set<String> tags = peer.subscriptions.get(channel);
				if (tags != null && tags.remove(tag == null ? "" : tag) && tags.isEmpty())
					peer.subscriptions.remove(channel);
			}
		}
	}

	private static void bind(Peer peer, JsonArray records)
	{
		synchronized (peer)
		{
			for (JsonElement record : records)
				peer.records.put(record.getAsJsonObject().get("key").getAsString(), record.getAsJsonObject());
		}
	}

	private static void unbind(Peer peer, JsonArray records)
	{
		synchronized (peer)
		{
			for (JsonElement record : records)
				peer.records.remove(record.getAsJsonObject().get("key").getAsString());
		}
	}

	private void deliver(Peer peer, JsonObject message)
	{
		synchronized (peer)
		{
			peer.due.add(message);
			release(peer, false);
		}
	}

	/** Completes the held /meta/connect with what is due, or with nothing when forced. */
	private static void release(Peer peer, boolean force)
	{
		synchronized (peer)
		{
			if (peer.held == null || (peer.due.isEmpty() && !force))
				return;
			JsonArray due = new JsonArray();
			peer.due.forEach(due::add);
			peer.due.clear();
			CompletableFuture<JsonArray> held = peer.held;
			peer.held = null;
			held.complete(due);
		}
	}

	private CompletableFuture<JsonArray> hold(Peer peer)
	{
		CompletableFuture<JsonArray> held = new CompletableFuture<>();
		synchronized (peer)
		{
			if (peer.held != null)
				peer.held.complete(new JsonArray());
			peer.held = held;
			release(peer, false);
		}
		_timer.schedule(() -> {
			synchronized (peer)
			{
				if (peer.held == held)
					release(peer, true);
			}
		}, _timeout, TimeUnit.MILLISECONDS);
		return held;
	}

	private Peer find(String clientId)
	{
		return clientId == null ? null : _clients.get(clientId);
	}

	private Peer connected(String clientId)
	{
		Peer peer = find(clientId);
		if (peer == null)
			throw new IllegalArgumentException("No client " + clientId + " is connected.");
		return peer;
	}

	/** Server action: subscribes a connected client, which hears of it as a notification. */
	public void subscribe(String clientId, String tag, String... channels)
	{
		Peer peer = connected(clientId);
		subscribe(peer, tag, List.of(channels));
		deliver(peer, serverAction("/meta/subscribe", "subscription", channelArray(channels), tag));
	}

	/** Server action: unsubscribes a connected client. */
	public void unsubscribe(String clientId, String tag, String... channels)
	{
		Peer peer = connected(clientId);
		unsubscribe(peer, tag, List.of(channels));
		deliver(peer, serverAction("/meta/unsubscribe", "subscription", channelArray(channels), tag));
	}

	/** Server action: binds a record (its value as JSON) to a connected client. */
	public void bind(String clientId, String key, String valueJson)
	{
		Peer peer = connected(clientId);
		JsonArray records = recordArray(key, JsonParser.parseString(valueJson));
		bind(peer, records);
		deliver(peer, serverAction("/meta/bind", "binding", records, null));
	}

	/** Server action: unbinds a record from a connected client. */
	public void unbind(String clientId, String key)
	{
		Peer peer = connected(clientId);
		JsonArray records = recordArray(key, null);
		unbind(peer, records);
		deliver(peer, serverAction("/meta/unbind", "binding", records, null));
	}

	private static JsonArray channelArray(String[] channels)
	{
		JsonArray array = new JsonArray();
		for (String channel : channels)
			array.add(channel);
		return array;
	}

	private static JsonArray recordArray(String key, JsonElement value)
	{
		JsonObject record = new JsonObject();
		record.addProperty("key", key);
		if (value != null)
			record.add("value", value);
		JsonArray records = new JsonArray();
		records.add(record);
		return records;
	}

	/** A server action travels as a notification tagged "fm.server" whose data is the action. */
	private JsonObject serverAction(String channel, String field, JsonArray values, String tag)
	{
		JsonObject action = new JsonObject();
		action.addProperty("channel", channel);
		action.add(field, values);
		if (tag != null)
		{
			JsonObject ext = new JsonObject();
			ext.addProperty("fm.tag", tag);
			action.add("ext", ext);
		}
		return notification(action, new JsonPrimitive("fm.server"), null);
	}
}
