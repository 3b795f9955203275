package fm.websync;

/**
 * Arguments of the static event raised when the subscribe operation has ended.
 */
public class ClientSubscribeEndArgs extends BaseClientEndEventArgs
{
	/**
	 * The arguments given to the subscribe call; null until set.
	 */
	private SubscribeArgs _methodArgs;

	public SubscribeArgs getMethodArgs()
	{
		return _methodArgs;
	}

	public void setMethodArgs(SubscribeArgs value)
	{
		_methodArgs = value;
	}
}
