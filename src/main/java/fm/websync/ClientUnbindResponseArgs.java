package fm.websync;

/**
 * Arguments of the static event raised when the unbind response arrives.
 */
public class ClientUnbindResponseArgs extends BaseClientResponseEventArgs
{
	/**
	 * The unbind arguments whose reply this is; null until set.
	 */
	private UnbindArgs _methodArgs;

	public UnbindArgs getMethodArgs()
	{
		return _methodArgs;
	}

	public void setMethodArgs(UnbindArgs value)
	{
		_methodArgs = value;
	}
}
