package fm.websync;

/**
 * Arguments of the static event raised when the subscribe response arrives.
 */
public class ClientSubscribeResponseArgs extends BaseClientResponseEventArgs
{
	/**
	 * The subscribe arguments whose reply this is; null until set.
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
