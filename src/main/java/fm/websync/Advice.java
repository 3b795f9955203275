/*
 * Holds the server's general advice inherited from BaseAdvice, plus a separate BaseAdvice for each
 * of web socket, long polling and callback polling; each of these is null until set.
 */
package fm.websync;

/**
 * General advice, with advice of its own for each connection type.
 */
public class Advice extends BaseAdvice
{
	private BaseAdvice _webSocket;
	private BaseAdvice _longPolling;
	private BaseAdvice _callbackPolling;

	public BaseAdvice getWebSocket()
	{
		return _webSocket;
	}

	public void setWebSocket(BaseAdvice value)
	{
		_webSocket = value;
	}

	public BaseAdvice getLongPolling()
	{
		return _longPolling;
	}

	public void setLongPolling(BaseAdvice value)
	{
		_longPolling = value;
	}

	public BaseAdvice getCallbackPolling()
	{
		return _callbackPolling;
	}

	public void setCallbackPolling(BaseAdvice value)
	{
		_callbackPolling = value;
	}
}
