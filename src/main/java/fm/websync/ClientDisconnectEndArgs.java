package fm.websync;

/**
 * Arguments of the static event raised when the disconnect operation has ended.
 */
public class ClientDisconnectEndArgs extends BaseClientEndEventArgs
{
	/**
	 * The arguments given to the disconnect call; null until set.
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
