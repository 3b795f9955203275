/*
 * Per-call arguments shared by the client methods: a request URL that starts null, a timeout and a
 * synchronous flag that each start as fresh nullable wrappers rather than null references, and an
 * IsRetry flag that is false until set.
 */
package fm.websync;

import fm.NullableBoolean;
import fm.NullableInteger;

/**
 * Base arguments of a client method: an optional request URL, timeout and synchronous setting.
 */
public abstract class BaseInputArgs extends Extensible
{
	private String _requestUrl;

	public String getRequestUrl()
	{
		return _requestUrl;
	}

	public void setRequestUrl(String value)
	{
		_requestUrl = value;
	}

	private NullableInteger _requestTimeout = new NullableInteger();

	public NullableInteger getRequestTimeout()
	{
		return _requestTimeout;
	}

	public void setRequestTimeout(NullableInteger value)
	{
		_requestTimeout = value;
	}

	private NullableBoolean _synchronous = new NullableBoolean();

	public NullableBoolean getSynchronous()
	{
		return _synchronous;
	}

	public void setSynchronous(NullableBoolean value)
	{
		_synchronous = value;
	}

	/**
	 * A plain boolean, so unlike the fields above it has no unset state.
	 */
	private boolean _isRetry;

	public boolean getIsRetry()
	{
		return _isRetry;
	}

	public void setIsRetry(boolean value)
	{
		_isRetry = value;
	}
}
