package fm.websync;

/**
 * Arguments of the static event raised before the unbind request is sent.
 */
public class ClientUnbindRequestArgs extends BaseClientRequestEventArgs
{
	/**
	 * The unbind arguments about to be sent; null until set.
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
