package fm.websync;

/**
 * Arguments of the static event raised when the connect response arrives.
 */
public class ClientConnectResponseArgs extends BaseClientResponseEventArgs
{
	/**
	 * The connect arguments whose reply this is; null until set.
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
