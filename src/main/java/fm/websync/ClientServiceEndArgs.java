package fm.websync;

/**
 * Arguments of the static event raised when the service operation has ended.
 */
public class ClientServiceEndArgs extends BaseClientEndEventArgs
{
	/**
	 * The arguments given to the service call; null until set.
	 */
	private ServiceArgs _methodArgs;

	public ServiceArgs getMethodArgs()
	{
		return _methodArgs;
	}

	public void setMethodArgs(ServiceArgs value)
	{
		_methodArgs = value;
	}
}
