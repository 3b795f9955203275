package fm.websync;

/**
 * Arguments raised when the stream fails; a handler may replace the connect arguments used to reconnect.
 */
public class StreamFailureArgs extends BaseFailureArgs
{
	/**
	 * Used for the reconnect; a handler may replace it with other arguments.
	 */
	private ConnectArgs _connectArgs;

	public ConnectArgs getConnectArgs()
	{
		return _connectArgs;
	}

	public void setConnectArgs(ConnectArgs value)
	{
		_connectArgs = value;
	}
}
