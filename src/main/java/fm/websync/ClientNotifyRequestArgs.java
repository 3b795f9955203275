package fm.websync;

/**
 * Arguments of the static event raised before the notify request is sent.
 */
public class ClientNotifyRequestArgs extends BaseClientRequestEventArgs
{
	/**
	 * The notify arguments about to be sent; null until set.
	 */
	private NotifyArgs _methodArgs;

	public NotifyArgs getMethodArgs()
	{
		return _methodArgs;
	}

	public void setMethodArgs(NotifyArgs value)
	{
		_methodArgs = value;
	}
}
