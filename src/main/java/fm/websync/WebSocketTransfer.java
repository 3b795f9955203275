/*
 * Connects through one shared HttpClient and carries request and reply exchanges over the socket.
 * sendMessagesAsync queues one future per request and sends the messages. The Listener reassembles
 * whole frames and completes the oldest queued future with each one. A socket close or error
 * raises OnStreamFailure, and a reply timeout or failed send reports to its own callback. Both
 * paths first go through close(), so only the first failure on an open socket is reported.
 */
package fm.websync;

import fm.HttpRequestArgs;
import fm.HttpRequestCreatedArgs;
import fm.HttpResponseArgs;
import fm.HttpResponseReceivedArgs;
import fm.SingleAction;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Streams over a WebSocket (the JDK's java.net.http.WebSocket) to the request URL with its scheme
 * turned to ws or wss. Each send is one JSON text frame, and the next whole frame received is its
 * reply.
 */
public class WebSocketTransfer extends SocketMessageTransfer
{
	private static final HttpClient httpClient = HttpClient.newHttpClient();

	private String _requestUrl;
	private volatile WebSocket _webSocket;
	private volatile boolean _closed;
	private final ConcurrentLinkedQueue<CompletableFuture<String>> _pendingReplies = new ConcurrentLinkedQueue<CompletableFuture<String>>();
	private final StringBuilder _frame = new StringBuilder();

	public WebSocketTransfer(String requestUrl)
	{
		_requestUrl = requestUrl;
	}

	/**
	 * Connects within the handshake timeout, then raises OnOpenSuccess or OnOpenFailure.
	 */
	@Override
	public void open(HashMap<String, String> headers) throws Exception
	{
		// The anchored replace turns http into ws and https into wss; a URL not starting with http
		// is left unchanged.
		URI uri = URI.create(_requestUrl.replaceFirst("^http", "ws"));
		// This request object only feeds OnRequestCreated and OnResponseReceived; the connection
		// is built from uri and the headers argument.
		HttpRequestArgs handshake = new HttpRequestArgs();
		handshake.setUrl(uri.toString());
		handshake.setSender(getSender());
		handshake.getHeaders().putAll(headers);
		if (getOnRequestCreated() != null)
			getOnRequestCreated().invoke(new HttpRequestCreatedArgs(getSender(), handshake));
		try
		{
			WebSocket.Builder builder = httpClient.newWebSocketBuilder().connectTimeout(Duration.ofMillis(getHandshakeTimeout()));
			for (String name : headers.keySet())
				builder.header(name, headers.get(name));
			// Cleared before connecting, so a transfer closed on an earlier socket can report
			// failures again.
			_closed = false;
			// Blocks open until the socket is connected; a timeout or connect error lands in the
			// catch.
			_webSocket = builder.buildAsync(uri, new Listener()).get(getHandshakeTimeout(), TimeUnit.MILLISECONDS);
		}
		catch (Exception exception)
		{
			SocketOpenFailureArgs args = new SocketOpenFailureArgs();
			// unwrap strips the ExecutionException that get adds, so handlers see the connect
			// error itself.
			args.setException(unwrap(exception));
			if (getOnOpenFailure() != null)
				getOnOpenFailure().invoke(args);
			return;
		}
		if (getOnResponseReceived() != null)
			getOnResponseReceived().invoke(new HttpResponseReceivedArgs(getSender(), new HttpResponseArgs(handshake)));
		if (getOnOpenSuccess() != null)
			getOnOpenSuccess().invoke(new SocketOpenSuccessArgs());
	}

	private static Exception unwrap(Throwable error)
	{
		// Unwraps one level, and only an ExecutionException that has a cause; a non-Exception
		// throwable such as an Error is wrapped in a new Exception.
		Throwable cause = error instanceof ExecutionException && error.getCause() != null ? error.getCause() : error;
		return cause instanceof Exception ? (Exception)cause : new Exception(cause);
	}

	private class Listener implements WebSocket.Listener
	{
		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last)
		{
			// A frame can arrive in parts, so parts are buffered until last is true, and the
			// buffer is cleared for the next frame.
			_frame.append(data);
			if (last)
			{
				String text = _frame.toString();
				_frame.setLength(0);
				// peek, not poll: the reply's whenComplete handler, which complete runs on this
				// thread, removes it from the queue. The next frame therefore goes to the next
				// waiter, and a frame with no waiter is dropped.
				CompletableFuture<String> reply = _pendingReplies.peek();
				if (reply != null)
					reply.complete(text);
			}
			// Without this request the JDK delivers no further messages to the listener.
			webSocket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason)
		{
			// A close after shutdown raises nothing, because streamFailed acts only if the
			// transfer was still open.
			streamFailed(new Exception("The WebSocket was closed (" + statusCode + ")."));
			return null;
		}

		@Override
		public void onError(WebSocket webSocket, Throwable error)
		{
			streamFailed(unwrap(error));
		}
	}

	/**
	 * Closes the socket to this transfer once: replies still awaited, or asked for later, are
	 * dropped. True for the call that closed it.
	 */
	private synchronized boolean close()
	{
		// synchronized so that, of racing failures, exactly one sees wasOpen true.
		boolean wasOpen = !_closed;
		_closed = true;
		// Every queued reply's handler then finds its future gone and returns without invoking its
		// callback.
		_pendingReplies.clear();
		return wasOpen;
	}

	/**
	 * Raised once per open socket, unless shutdown closed it or a reply already failed on it:
	 * that one failure stands for every reply dropped.
	 */
	private void streamFailed(Exception exception)
	{
		if (!close())
			return;
		SocketStreamFailureArgs args = new SocketStreamFailureArgs();
		args.setException(exception);
		if (getOnStreamFailure() != null)
			getOnStreamFailure().invoke(args);
	}

	@Override
	public MessageResponseArgs sendMessages(MessageRequestArgs requestArgs) throws Exception
	{
		CompletableFuture<MessageResponseArgs> done = new CompletableFuture<MessageResponseArgs>();
		sendMessagesAsync(requestArgs, new SingleAction<MessageResponseArgs>()
		{
			public void invoke(MessageResponseArgs responseArgs)
			{
				done.complete(responseArgs);
			}
		});
		// Blocks until the async callback delivers its response args, which carry an exception
		// instead of messages on failure.
		return done.get();
	}

	/**
	 * Hands the next whole frame to the callback, or a timeout after the stream timeout.
	 */
	@Override
	public void sendMessagesAsync(MessageRequestArgs requestArgs, SingleAction<MessageResponseArgs> callback) throws Exception
	{
		// The future is queued and its handler attached before sending, so a reply that arrives at
		// once already finds its waiter.
		CompletableFuture<String> reply = new CompletableFuture<String>();
		_pendingReplies.add(reply);
		reply.orTimeout(getStreamTimeout(), TimeUnit.MILLISECONDS).whenComplete((text, error) -> {
			// Continues only while this reply is still queued, which close would have undone; an
			// error continues only if it is the one that closes the transfer.
			if (!_pendingReplies.remove(reply) || (error != null && !close()))
				return;
			MessageResponseArgs responseArgs = new MessageResponseArgs(requestArgs);
			try
			{
				if (error != null)
					throw unwrap(error);
				responseArgs.setMessages(Message.fromJsonMultiple(text));
			}
			catch (Exception exception)
			{
				responseArgs.setException(exception);
			}
			callback.invoke(responseArgs);
		});
		// A failed send completes this request's future exceptionally, which its handler then
		// reports.
		_webSocket.sendText(Message.toJsonMultiple(requestArgs.getMessages()), true).exceptionally(error -> {
			reply.completeExceptionally(error);
			return null;
		});
	}

	@Override
	public void shutdown()
	{
		// close() comes first, so the onClose that follows finds the transfer closed and raises no
		// stream failure.
		close();
		WebSocket webSocket = _webSocket;
		if (webSocket != null)
			webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").exceptionally(error -> {
				// If the close frame cannot be sent, abort drops the connection outright.
				webSocket.abort();
				return null;
			});
	}
}
