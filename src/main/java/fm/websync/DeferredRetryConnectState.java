package fm.websync;

/**
 * State of a connect retry deferred by its backoff.
 */
public class DeferredRetryConnectState
{
	private ConnectArgs _connectArgs;

	public ConnectArgs getConnectArgs()
	{
		return _connectArgs;
	}

	public void setConnectArgs(ConnectArgs value)
	{
		_connectArgs = value;
	}

	/**
	 * The wait before the retry, as set; this class does not check its range.
	 */
	private int _backoffTimeout;

	public int getBackoffTimeout()
	{
		return _backoffTimeout;
	}

	public void setBackoffTimeout(int value)
	{
		_backoffTimeout = value;
	}
}
