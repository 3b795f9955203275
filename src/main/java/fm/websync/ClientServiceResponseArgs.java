package fm.websync;

/**
 * Arguments of the static event raised when the service response arrives.
 */
public class ClientServiceResponseArgs extends BaseClientResponseEventArgs
{
	/**
	 * The service arguments whose reply this is; null until set.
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
