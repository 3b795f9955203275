package fm.websync;

/**
 * Arguments of the static event raised before the disconnect request is sent.
 */
public class ClientDisconnectRequestArgs extends BaseClientRequestEventArgs
{
	/**
	 * The disconnect arguments about to be sent; null until set.
	 */
	private DisconnectArgs _methodArgs;

	public DisconnectArgs getMethodArgs()
	{
		return _methodArgs;
	}

	public void setMethodArgs(DisconnectArgs value)
	{
		_methodArgs = value;
	}
}
