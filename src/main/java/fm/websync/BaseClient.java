/*
 * Holds the settings shared by clients (request URL, timeout, concurrency mode, binary switch and
 * headers) and the handlers for unhandled callback exceptions and for message and HTTP request and
 * response events. Handlers are chained with Delegate.combine and taken out with Delegate.remove.
 * Each raise method reads its handler field into a local once and then tests and invokes that
 * local, so both use the same value. The header map is the one piece of state read under a lock:
 * createHeaders copies it while holding the map's monitor.
 */
package fm.websync;

import fm.Delegate;
import fm.HttpRequestCreatedArgs;
import fm.HttpResponseReceivedArgs;
import fm.SingleAction;

import java.util.HashMap;

/**
 * The settings every client has, and the events raised around its requests.
 */
public abstract class BaseClient
{
	private String _requestUrl;
	private int _requestTimeout = 15000;
	/**
	 * New clients start in Low mode until setConcurrencyMode changes it.
	 */
	private ConcurrencyMode _concurrencyMode = ConcurrencyMode.Low;
	private boolean _disableBinary;
	/**
	 * One shared map: getHeaders hands out this very object, and createHeaders locks on it while
	 * copying.
	 */
	private HashMap<String, String> _headers = new HashMap<String, String>();
	/**
	 * Each handler field is null while no handler is attached, which is why every raise method
	 * tests for null first.
	 */
	private SingleAction<UnhandledExceptionArgs> _onUnhandledException;
	private SingleAction<MessageRequestCreatedArgs> _onRequestCreated;
	private SingleAction<MessageResponseReceivedArgs> _onResponseReceived;
	private SingleAction<HttpRequestCreatedArgs> _onHttpRequestCreated;
	private SingleAction<HttpResponseReceivedArgs> _onHttpResponseReceived;

	protected BaseClient(String requestUrl)
	{
		_requestUrl = requestUrl;
	}

	/**
	 * Gets a copy of the headers sent with each request.
	 */
	protected HashMap<String, String> createHeaders()
	{
		synchronized (_headers)
		{
			// A fresh copy per call, so later edits to the shared map leave maps already handed
			// out unchanged.
			return new HashMap<String, String>(_headers);
		}
	}

	/**
	 * Offers an exception thrown in a callback to the OnUnhandledException handlers. True when one
	 * marked it handled.
	 */
	protected boolean raiseUnhandledException(Exception exception)
	{
		SingleAction<UnhandledExceptionArgs> onUnhandledException = _onUnhandledException;
		// With no handler attached, the exception counts as unhandled and false is returned.
		if (onUnhandledException == null)
			return false;
		UnhandledExceptionArgs args = new UnhandledExceptionArgs();
		args.setException(exception);
		// Handlers receive the same args object, so the Handled flag one of them sets is the value
		// returned below.
		onUnhandledException.invoke(args);
		return args.getHandled();
	}

	/**
	 * Package-private hook; it passes the caller's args straight to the handlers and does nothing
	 * when none are attached.
	 */
	void internalOnRequestCreated(MessageRequestCreatedArgs e)
	{
		SingleAction<MessageRequestCreatedArgs> onRequestCreated = _onRequestCreated;
		if (onRequestCreated != null)
			onRequestCreated.invoke(e);
	}

	/**
	 * Same pattern as the request hook: one read of the field, then invoke only if non-null.
	 */
	void internalOnResponseReceived(MessageResponseReceivedArgs e)
	{
		SingleAction<MessageResponseReceivedArgs> onResponseReceived = _onResponseReceived;
		if (onResponseReceived != null)
			onResponseReceived.invoke(e);
	}

	void internalOnHttpRequestCreated(HttpRequestCreatedArgs e)
	{
		SingleAction<HttpRequestCreatedArgs> onHttpRequestCreated = _onHttpRequestCreated;
		if (onHttpRequestCreated != null)
			onHttpRequestCreated.invoke(e);
	}

	void internalOnHttpResponseReceived(HttpResponseReceivedArgs e)
	{
		SingleAction<HttpResponseReceivedArgs> onHttpResponseReceived = _onHttpResponseReceived;
		if (onHttpResponseReceived != null)
			onHttpResponseReceived.invoke(e);
	}

	public void addOnUnhandledException(SingleAction<UnhandledExceptionArgs> value)
	{
		_onUnhandledException = (SingleAction<UnhandledExceptionArgs>)Delegate.combine(_onUnhandledException, value);
	}

	public void removeOnUnhandledException(SingleAction<UnhandledExceptionArgs> value)
	{
		_onUnhandledException = (SingleAction<UnhandledExceptionArgs>)Delegate.remove(_onUnhandledException, value);
	}

	public void addOnRequestCreated(SingleAction<MessageRequestCreatedArgs> value)
	{
		_onRequestCreated = (SingleAction<MessageRequestCreatedArgs>)Delegate.combine(_onRequestCreated, value);
	}

	public void removeOnRequestCreated(SingleAction<MessageRequestCreatedArgs> value)
	{
		_onRequestCreated = (SingleAction<MessageRequestCreatedArgs>)Delegate.remove(_onRequestCreated, value);
	}

	public void addOnResponseReceived(SingleAction<MessageResponseReceivedArgs> value)
	{
		_onResponseReceived = (SingleAction<MessageResponseReceivedArgs>)Delegate.combine(_onResponseReceived, value);
	}

	public void removeOnResponseReceived(SingleAction<MessageResponseReceivedArgs> value)
	{
		_onResponseReceived = (SingleAction<MessageResponseReceivedArgs>)Delegate.remove(_onResponseReceived, value);
	}

	public void addOnHttpRequestCreated(SingleAction<HttpRequestCreatedArgs> value)
	{
		_onHttpRequestCreated = (SingleAction<HttpRequestCreatedArgs>)Delegate.combine(_onHttpRequestCreated, value);
	}

	public void removeOnHttpRequestCreated(SingleAction<HttpRequestCreatedArgs> value)
	{
		_onHttpRequestCreated = (SingleAction<HttpRequestCreatedArgs>)Delegate.remove(_onHttpRequestCreated, value);
	}

	public void addOnHttpResponseReceived(SingleAction<HttpResponseReceivedArgs> value)
	{
		_onHttpResponseReceived = (SingleAction<HttpResponseReceivedArgs>)Delegate.combine(_onHttpResponseReceived, value);
	}

	public void removeOnHttpResponseReceived(SingleAction<HttpResponseReceivedArgs> value)
	{
		_onHttpResponseReceived = (SingleAction<HttpResponseReceivedArgs>)Delegate.remove(_onHttpResponseReceived, value);
	}

	public String getRequestUrl()
	{
		return _requestUrl;
	}

	public void setRequestUrl(String value)
	{
		_requestUrl = value;
	}

	/**
	 * Gets or sets the milliseconds a request may take (15000 by default).
	 */
	public int getRequestTimeout()
	{
		return _requestTimeout;
	}

	public void setRequestTimeout(int value)
	{
		// Stored as given, with no range check, so zero or negative values are kept as they are.
		_requestTimeout = value;
	}

	public ConcurrencyMode getConcurrencyMode()
	{
		return _concurrencyMode;
	}

	public void setConcurrencyMode(ConcurrencyMode value)
	{
		_concurrencyMode = value;
	}

	/**
	 * Gets or sets whether binary data is sent as JSON text instead of a binary body.
	 */
	public boolean getDisableBinary()
	{
		return _disableBinary;
	}

	public void setDisableBinary(boolean value)
	{
		_disableBinary = value;
	}

	/**
	 * Gets the headers sent with each request; change them before a request is made.
	 */
	public HashMap<String, String> getHeaders()
	{
		// Returns the live map, not a copy; changes made here show up in the next createHeaders
		// snapshot.
		return _headers;
	}
}
