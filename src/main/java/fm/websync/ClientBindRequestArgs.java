package fm.websync;

/**
 * Arguments of the static event raised before the bind request is sent.
 */
public class ClientBindRequestArgs extends BaseClientRequestEventArgs
{
	/**
	 * The bind arguments about to be sent; null until set.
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
