package fm.websync;

/**
 * Arguments of the static event raised when the bind response arrives.
 */
public class ClientBindResponseArgs extends BaseClientResponseEventArgs
{
	/**
	 * The bind arguments whose reply this is; null until set.
	 */
	private BindArgs _methodArgs;

	public BindArgs getMethodArgs()
	{
		return _methodArgs;
	}

	public void setMethodArgs(BindArgs value)
	{
		_methodArgs = value;
	}
}
