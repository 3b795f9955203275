package fm.websync;

/**
 * Arguments of the static event raised when the unsubscribe operation has ended.
 */
public class ClientUnsubscribeEndArgs extends BaseClientEndEventArgs
{
	/**
	 * The arguments given to the unsubscribe call; null until set.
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
