package fm.websync;

/**
 * Arguments of the static event raised when the connect operation has ended.
 */
public class ClientConnectEndArgs extends BaseClientEndEventArgs
{
	/**
	 * The arguments given to the connect call; null until set.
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
