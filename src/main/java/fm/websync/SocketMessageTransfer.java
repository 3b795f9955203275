/*
 * Holds the settings and callback slots that a socket-based transfer's open implementation reads.
 * The handshake and stream timeouts bound how long connecting and each reply may take. The
 * request-created, response-received, open and failure callbacks are invoked by the subclass.
 * Every accessor only stores or returns its field, so an unset slot stays null; WebSocketTransfer
 * checks each one for null before invoking it.
 */
package fm.websync;

import fm.HttpRequestCreatedArgs;
import fm.HttpResponseReceivedArgs;
import fm.SingleAction;

import java.util.HashMap;

/**
 * A message transfer over a socket that stays open: open raises exactly one of OnOpenSuccess and
 * OnOpenFailure, and a failure while open raises OnStreamFailure.
 */
public abstract class SocketMessageTransfer extends MessageTransfer
{
	/**
	 * WebSocketTransfer reads this in milliseconds, both for the connect timeout and for the wait
	 * on the connect future.
	 */
	private int _handshakeTimeout;
	/**
	 * Milliseconds that WebSocketTransfer lets each reply take before that request's callback gets
	 * a timeout.
	 */
	private int _streamTimeout;
	/**
	 * Passed as the sender in the request-created and response-received arguments.
	 */
	private Object _sender;
	private SingleAction<HttpRequestCreatedArgs> _onRequestCreated;
	private SingleAction<HttpResponseReceivedArgs> _onResponseReceived;
	private SingleAction<SocketOpenSuccessArgs> _onOpenSuccess;
	private SingleAction<SocketOpenFailureArgs> _onOpenFailure;
	private SingleAction<SocketStreamFailureArgs> _onStreamFailure;

	/**
	 * WebSocketTransfer reports a connect failure through OnOpenFailure rather than throwing it,
	 * and sends these headers with the handshake.
	 */
	public abstract void open(HashMap<String, String> headers) throws Exception;

	public int getHandshakeTimeout()
	{
		return _handshakeTimeout;
	}

	public void setHandshakeTimeout(int value)
	{
		_handshakeTimeout = value;
	}

	public int getStreamTimeout()
	{
		return _streamTimeout;
	}

	public void setStreamTimeout(int value)
	{
		_streamTimeout = value;
	}

	public Object getSender()
	{
		return _sender;
	}

	public void setSender(Object value)
	{
		_sender = value;
	}

	public SingleAction<HttpRequestCreatedArgs> getOnRequestCreated()
	{
		return _onRequestCreated;
	}

	public void setOnRequestCreated(SingleAction<HttpRequestCreatedArgs> value)
	{
		_onRequestCreated = value;
	}

	public SingleAction<HttpResponseReceivedArgs> getOnResponseReceived()
	{
		return _onResponseReceived;
	}

	public void setOnResponseReceived(SingleAction<HttpResponseReceivedArgs> value)
	{
		_onResponseReceived = value;
	}

	public SingleAction<SocketOpenSuccessArgs> getOnOpenSuccess()
	{
		return _onOpenSuccess;
	}

	public void setOnOpenSuccess(SingleAction<SocketOpenSuccessArgs> value)
	{
		_onOpenSuccess = value;
	}

	public SingleAction<SocketOpenFailureArgs> getOnOpenFailure()
	{
		return _onOpenFailure;
	}

	public void setOnOpenFailure(SingleAction<SocketOpenFailureArgs> value)
	{
		_onOpenFailure = value;
	}

	public SingleAction<SocketStreamFailureArgs> getOnStreamFailure()
	{
		return _onStreamFailure;
	}

	public void setOnStreamFailure(SingleAction<SocketStreamFailureArgs> value)
	{
		_onStreamFailure = value;
	}
}
