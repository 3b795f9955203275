package fm.websync;

/**
 * Arguments of the static event raised before the service request is sent.
 */
public class ClientServiceRequestArgs extends BaseClientRequestEventArgs
{
	/**
	 * The service arguments about to be sent; null until set.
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
