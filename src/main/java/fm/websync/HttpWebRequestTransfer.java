/*
 * Carries message batches over HTTP POST. Each MessageRequestArgs is mapped to an HttpRequestArgs
 * and sent through the HttpTransfer obtained from HttpTransferFactory, and the HTTP response is
 * mapped back into a MessageResponseArgs. The message request and, for async sends, the caller's
 * callback travel inside the HTTP request's dynamic values under two fixed keys. This lets the
 * response handler recover them without per-call fields on the instance. Shutdown is passed on to
 * the HTTP transfer.
 */
package fm.websync;

import fm.HashMapExtensions;
import fm.HttpMethod;
import fm.HttpRequestArgs;
import fm.HttpResponseArgs;
import fm.HttpTransfer;
import fm.HttpTransferFactory;
import fm.SingleAction;
import fm.StringExtensions;

/**
 * Provides an object that handles the transfer of messages over HTTP.
 */
public class HttpWebRequestTransfer extends MessageTransfer
{
	/**
	 * Initializes a new instance of the <see cref="HttpWebRequestTransfer" /> class.
	 */
	public HttpWebRequestTransfer()
	{
		_callbackKey = "fm.websync.httpWebRequestTransfer.callback";
		_requestArgsKey = "fm.websync.httpWebRequestTransfer.requestArgs";
	}

	private String _callbackKey;
	private HttpTransfer _httpTransfer = HttpTransferFactory.getHttpTransfer();

	private String _requestArgsKey;

	private MessageResponseArgs httpToMessageResponse(HttpResponseArgs httpResponseArgs) throws Exception
	{
		// Recovers the message request that messageToHttpRequest stored, so the response is tied
		// back to the request that produced it.
		MessageRequestArgs requestArgs = (MessageRequestArgs) httpResponseArgs.getRequestArgs().getDynamicValue(_requestArgsKey);

		MessageResponseArgs responseArgs = new MessageResponseArgs(requestArgs);
		responseArgs.setException(httpResponseArgs.getException());
		responseArgs.setHeaders(httpResponseArgs.getHeaders());

		// Text content takes precedence, and binary content is parsed only when there is no text;
		// with neither, setMessages is not called.
		if (!StringExtensions.isNullOrEmpty(httpResponseArgs.getTextContent()))
			responseArgs.setMessages(Message.fromJsonMultiple(httpResponseArgs.getTextContent()));
		else if (httpResponseArgs.getBinaryContent() != null)
			responseArgs.setMessages(Message.fromBinaryMultiple(httpResponseArgs.getBinaryContent()));

		return responseArgs;
	}

	private HttpRequestArgs messageToHttpRequest(MessageRequestArgs requestArgs) throws Exception
	{
		HttpRequestArgs args = new HttpRequestArgs();
		args.setMethod(HttpMethod.Post);
		args.setOnRequestCreated(requestArgs.getOnHttpRequestCreated());
		args.setOnResponseReceived(requestArgs.getOnHttpResponseReceived());
		args.setSender(requestArgs.getSender());
		args.setTimeout(requestArgs.getTimeout());
		args.setUrl(requestArgs.getUrl());
		args.setDynamicProperties(requestArgs.getDynamicProperties());
		// Set after the dynamic properties are copied, so this entry is not lost if
		// setDynamicProperties replaces the values.
		args.setDynamicValue(_requestArgsKey, requestArgs);

		for (String str : HashMapExtensions.getAllKeys(requestArgs.getHeaders()))
			HashMapExtensions.getItem(args.getHeaders()).put(str, HashMapExtensions.getItem(requestArgs.getHeaders()).get(str));

		// JSON text is always set. For binary requests the binary body is added too, and the later
		// put overwrites Content-Type with application/octet-stream.
		args.setTextContent(Message.toJsonMultiple(requestArgs.getMessages()));
		HashMapExtensions.getItem(args.getHeaders()).put("Content-Type", "application/json");

		if (requestArgs.getIsBinary())
		{
			args.setBinaryContent(Message.toBinaryMultiple(requestArgs.getMessages()));
			HashMapExtensions.getItem(args.getHeaders()).put("Content-Type", "application/octet-stream");
		}

		return args;
	}

	/**
	 * Sends messages to the server and waits for confirmation of the request.
	 */
	@Override
	public MessageResponseArgs sendMessages(MessageRequestArgs requestArgs) throws Exception
	{
		HttpRequestArgs args = messageToHttpRequest(requestArgs);
		HttpResponseArgs httpResponseArgs = _httpTransfer.send(args);

		return httpToMessageResponse(httpResponseArgs);
	}

	/**
	 * Sends messages to the server without waiting for confirmation.
	 */
	@Override
	public void sendMessagesAsync(MessageRequestArgs requestArgs, SingleAction<MessageResponseArgs> callback) throws Exception
	{
		HttpRequestArgs args = messageToHttpRequest(requestArgs);
		// The callback rides in the request itself rather than a field, so each response reaches
		// the callback of its own request.
		args.setDynamicValue(_callbackKey, callback);

		final HttpWebRequestTransfer transfer = this;
		
		_httpTransfer.sendAsync(args, new SingleAction<HttpResponseArgs>() {
			@Override
			public void invoke(HttpResponseArgs httpResponseArgs) {
				// Exceptions from the caller's callback are swallowed here and never reach the HTTP
				// transfer.
				try
				{
					transfer.sendMessagesAsyncCallback(httpResponseArgs);
				}
				catch (Exception ex) {}
			}
		});
	}
	
	private void sendMessagesAsyncCallback(HttpResponseArgs httpResponseArgs) throws Exception
	{
		SingleAction<MessageResponseArgs> callback = (SingleAction<MessageResponseArgs>) httpResponseArgs.getRequestArgs().getDynamicValue(_callbackKey);
		MessageResponseArgs responseArgs;
		// As in sendMessages, a response that cannot be mapped fails the send.
		try
		{
			responseArgs = httpToMessageResponse(httpResponseArgs);
		}
		catch (Exception exception)
		{
			// When mapping throws, a bare response built from the same stored request carries the
			// exception, so the callback is still invoked.
			responseArgs = new MessageResponseArgs((MessageRequestArgs) httpResponseArgs.getRequestArgs().getDynamicValue(_requestArgsKey));
			responseArgs.setException(exception);
		}
		callback.invoke(responseArgs);
	}

	/**
	 * Shuts down the underlying HTTP transfer.
	 */
	@Override
	public void shutdown()
	{
		try
		{
			// Errors from shutting down the HTTP transfer are ignored, so this method never
			// throws.
			_httpTransfer.shutdown();
		}
		catch (Exception ex)
		{
		}
	}
}
