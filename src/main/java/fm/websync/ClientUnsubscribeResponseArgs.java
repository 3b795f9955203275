package fm.websync;

/**
 * Arguments of the static event raised when the unsubscribe response arrives.
 */
public class ClientUnsubscribeResponseArgs extends BaseClientResponseEventArgs
{
	/**
	 * The unsubscribe arguments whose reply this is; null until set.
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
