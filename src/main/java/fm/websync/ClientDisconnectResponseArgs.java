package fm.websync;

/**
 * Arguments of the static event raised when the disconnect response arrives.
 */
public class ClientDisconnectResponseArgs extends BaseClientResponseEventArgs
{
	/**
	 * The disconnect arguments whose reply this is; null until set.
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
