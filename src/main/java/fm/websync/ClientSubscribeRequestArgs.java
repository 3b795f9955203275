package fm.websync;

/**
 * Arguments of the static event raised before the subscribe request is sent.
 */
public class ClientSubscribeRequestArgs extends BaseClientRequestEventArgs
{
	/**
	 * The subscribe arguments about to be sent; null until set.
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
