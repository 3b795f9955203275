package fm.websync;

/**
 * Arguments of the static event raised when the bind operation has ended.
 */
public class ClientBindEndArgs extends BaseClientEndEventArgs
{
	/**
	 * The arguments given to the bind call; null until set.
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
