package fm.websync;

import fm.SingleAction;

/**
 * Subclasses supply the transport; this class wraps it with the request and response events.
 */
public abstract class MessageTransfer
{
	private String _messageTransferCallbackKey;
	
	protected MessageTransfer()
	{
		this._messageTransferCallbackKey = "fm.websync.messageTransfer.callback";
	}
	
	private static void raiseRequestCreated(MessageRequestArgs requestArgs)
	{
		// The request event is optional; with no handler nothing is built.
		if (requestArgs.getOnRequestCreated() != null)
		{
			MessageRequestCreatedArgs p = new MessageRequestCreatedArgs();
			p.setRequests(requestArgs.getMessages());
			p.setSender(requestArgs.getSender());
			requestArgs.getOnRequestCreated().invoke(p);
		}
	}
	
	private static void raiseResponseReceived(MessageResponseArgs responseArgs)
	{
		// Responses that carry an exception never raise the response-received event.
		if (responseArgs.getException() == null && responseArgs.getRequestArgs().getOnResponseReceived() != null)
		{
			MessageResponseReceivedArgs p = new MessageResponseReceivedArgs();
			p.setResponses(responseArgs.getMessages());
			p.setSender(responseArgs.getRequestArgs().getSender());
			responseArgs.getRequestArgs().getOnResponseReceived().invoke(p);
		}
	}
	
	/** Sends the specified {@link MessageRequestArgs} to the server. */
	public MessageResponseArgs send(MessageRequestArgs requestArgs)
	{
		raiseRequestCreated(requestArgs);
		MessageResponseArgs args;
		
		try
		{
			args = sendMessages(requestArgs);
			// Raised only when sendMessages returns; a throw from it, or from the response
			// handler, turns into a response carrying that exception instead.
			raiseResponseReceived(args);
		}
		catch (Exception exception)
		{
			args = new MessageResponseArgs(requestArgs);
			args.setException(exception);
		}
		
		return args;
	}
	
	/**
	 * Asynchronously sends the specified {@link MessageRequestArgs} to the server.
	 * @param callback A method to invoke when the request completes.
	 */
	public void sendAsync(MessageRequestArgs requestArgs, final SingleAction<MessageResponseArgs> callback)
	{
		raiseRequestCreated(requestArgs);
		// The callback rides on the request args so sendAsyncCallback can find it from the
		// response alone; the completion handler itself captures nothing but this transfer.
		requestArgs.setDynamicValue(_messageTransferCallbackKey, callback);
		
		try
		{
			final MessageTransfer transfer = this;
			sendMessagesAsync(requestArgs, new SingleAction<MessageResponseArgs>()
			{
				public void invoke(MessageResponseArgs responseArgs)
				{
					try
					{
						// Any exception from the caller's callback is swallowed here, so it never
						// reaches the transport that invoked this handler.
						transfer.sendAsyncCallback(responseArgs);
					}
					catch(Exception ex)
					{
					}
				}
			});
		}
		catch (Exception exception)
		{
			// A synchronous failure while starting the send is reported through the same callback,
			// so callers see one completion path either way.
			MessageResponseArgs p = new MessageResponseArgs(requestArgs);
			p.setException(exception);
			callback.invoke(p);
		}
	}
	
	private void sendAsyncCallback(MessageResponseArgs responseArgs)
	{
		@SuppressWarnings("unchecked")
		SingleAction<MessageResponseArgs> callback = (SingleAction<MessageResponseArgs>)responseArgs.getRequestArgs().getDynamicValue(_messageTransferCallbackKey);

		// As in send, a throw from the response handler turns into a response carrying it.
		try
		{
			raiseResponseReceived(responseArgs);
		}
		catch (Exception exception)
		{
			responseArgs = new MessageResponseArgs(responseArgs.getRequestArgs());
			responseArgs.setException(exception);
		}
		callback.invoke(responseArgs);
	}

	/** Sends the specified <code>MessageRequestArgs</code> to the server. */
	public abstract MessageResponseArgs sendMessages(MessageRequestArgs requestArgs) throws Exception;
	
	/** Asynchronously sends the specified <code>MessageRequestArgs</code> to the server. */
	public abstract void sendMessagesAsync(MessageRequestArgs requestArgs, SingleAction<MessageResponseArgs> callback) throws Exception;
	
	/** Shuts down this <code>MessageTransfer</code> instance. */
	public abstract void shutdown() throws Exception;
}
