/*
 * Pairs a finished request with its outcome: the request arguments fixed at construction, then any
 * exception, the reply messages and the response headers, each filled in through a setter.
 */
package fm.websync;

import java.util.HashMap;

/**
 * The outcome of one request: an error or the replies, with the response headers.
 */
public class MessageResponseArgs
{
	private MessageRequestArgs _requestArgs;
	private Exception _exception;
	private Message[] _messages;
	private HashMap<String, String> _headers;

	/**
	 * Keeping the request lets response handlers see what was sent.
	 */
	public MessageResponseArgs(MessageRequestArgs requestArgs)
	{
		_requestArgs = requestArgs;
	}

	public MessageRequestArgs getRequestArgs()
	{
		return _requestArgs;
	}

	public Exception getException()
	{
		return _exception;
	}

	public void setException(Exception value)
	{
		_exception = value;
	}

	public Message[] getMessages()
	{
		return _messages;
	}

	public void setMessages(Message[] value)
	{
		_messages = value;
	}

	public HashMap<String, String> getHeaders()
	{
		return _headers;
	}

	public void setHeaders(HashMap<String, String> value)
	{
		_headers = value;
	}
}
