package fm.websync;

/**
 * Arguments of the static event raised when the notify response arrives.
 */
public class ClientNotifyResponseArgs extends BaseClientResponseEventArgs
{
	/**
	 * The notify arguments whose reply this is; null until set.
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
