/*
 * Bundles one outgoing request: its messages, target URL, timeout, sender object and four optional
 * callbacks, two at message level and two at HTTP level. The headers map is fixed by the
 * constructor and has no setter, so only the returned map itself can be edited. getIsBinary
 * decides from each message's data whether the batch can go as binary.
 */
package fm.websync;

import fm.Dynamic;
import fm.HttpRequestCreatedArgs;
import fm.HttpResponseReceivedArgs;
import fm.SingleAction;

import java.util.HashMap;

/**
 * The messages of one request, where they go, and the hooks raised around it.
 */
public class MessageRequestArgs extends Dynamic
{
	private HashMap<String, String> _headers;
	private Message[] _messages;
	private String _url;
	private int _timeout;
	private Object _sender;
	private SingleAction<MessageRequestCreatedArgs> _onRequestCreated;
	private SingleAction<MessageResponseReceivedArgs> _onResponseReceived;
	private SingleAction<HttpRequestCreatedArgs> _onHttpRequestCreated;
	private SingleAction<HttpResponseReceivedArgs> _onHttpResponseReceived;

	public MessageRequestArgs(HashMap<String, String> headers)
	{
		_headers = headers;
	}

	public HashMap<String, String> getHeaders()
	{
		return _headers;
	}

	/**
	 * True when every message has binary data and none has binary disabled.
	 */
	public boolean getIsBinary() throws Exception
	{
		// Needs setMessages first, since a null array throws NullPointerException here; any
		// message without byte data, or with its fm.disableBinary extension set to true, makes the
		// whole batch non-binary.
		for (Message message : _messages)
		{
			if (message.getDataBytes() == null || (message.getDisableBinary().getHasValue() && message.getDisableBinary().getValue()))
				return false;
		}
		// An empty array has nothing binary to send, so it reports false even though no message
		// failed the check.
		return _messages.length > 0;
	}

	public Message[] getMessages()
	{
		return _messages;
	}

	public void setMessages(Message[] value)
	{
		_messages = value;
	}

	public String getUrl()
	{
		return _url;
	}

	public void setUrl(String value)
	{
		_url = value;
	}

	public int getTimeout()
	{
		return _timeout;
	}

	public void setTimeout(int value)
	{
		_timeout = value;
	}

	public Object getSender()
	{
		return _sender;
	}

	public void setSender(Object value)
	{
		_sender = value;
	}

	public SingleAction<MessageRequestCreatedArgs> getOnRequestCreated()
	{
		return _onRequestCreated;
	}

	public void setOnRequestCreated(SingleAction<MessageRequestCreatedArgs> value)
	{
		_onRequestCreated = value;
	}

	public SingleAction<MessageResponseReceivedArgs> getOnResponseReceived()
	{
		return _onResponseReceived;
	}

	public void setOnResponseReceived(SingleAction<MessageResponseReceivedArgs> value)
	{
		_onResponseReceived = value;
	}

	public SingleAction<HttpRequestCreatedArgs> getOnHttpRequestCreated()
	{
		return _onHttpRequestCreated;
	}

	public void setOnHttpRequestCreated(SingleAction<HttpRequestCreatedArgs> value)
	{
		_onHttpRequestCreated = value;
	}

	public SingleAction<HttpResponseReceivedArgs> getOnHttpResponseReceived()
	{
		return _onHttpResponseReceived;
	}

	public void setOnHttpResponseReceived(SingleAction<HttpResponseReceivedArgs> value)
	{
		_onHttpResponseReceived = value;
	}
}
