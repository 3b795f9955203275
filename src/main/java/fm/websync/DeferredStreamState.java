package fm.websync;

/**
 * State of a stream request deferred by the reconnect interval.
 */
public class DeferredStreamState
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
	 * False until set; the flag travels with the args to the deferred request.
	 */
	private boolean _receivedMessages;

	public boolean getReceivedMessages()
	{
		return _receivedMessages;
	}

	public void setReceivedMessages(boolean value)
	{
		_receivedMessages = value;
	}
}
