package fm.websync;

/**
 * Arguments of the static event raised when the unbind operation has ended.
 */
public class ClientUnbindEndArgs extends BaseClientEndEventArgs
{
	/**
	 * The arguments given to the unbind call; null until set.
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
