package fm.websync;

/**
 * Arguments of the static event raised before the unsubscribe request is sent.
 */
public class ClientUnsubscribeRequestArgs extends BaseClientRequestEventArgs
{
	/**
	 * The unsubscribe arguments about to be sent; null until set.
	 */
	private UnsubscribeArgs _methodArgs;

	public UnsubscribeArgs getMethodArgs()
	{
		return _methodArgs;
	}

	public void setMethodArgs(UnsubscribeArgs value)
	{
		_methodArgs = value;
	}
}
