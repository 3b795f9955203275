package fm.websync;

/**
 * Arguments of the static event raised before the connect request is sent.
 */
public class ClientConnectRequestArgs extends BaseClientRequestEventArgs
{
	/**
	 * The connect arguments about to be sent; null until set.
	 */
	private ConnectArgs _methodArgs;

	public ConnectArgs getMethodArgs()
	{
		return _methodArgs;
	}

	public void setMethodArgs(ConnectArgs value)
	{
		_methodArgs = value;
	}
}
