package fm.websync;

/**
 * Arguments of the static event raised when the notify operation has ended.
 */
public class ClientNotifyEndArgs extends BaseClientEndEventArgs
{
	/**
	 * The arguments given to the notify call; null until set.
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
