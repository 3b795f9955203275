package fm.websync;

/**
 * Arguments of the static event raised before the publish request is sent.
 */
public class ClientPublishRequestArgs extends BaseClientRequestEventArgs
{
	/**
	 * The publish arguments about to be sent; null until set.
	 */
	private PublishArgs _methodArgs;

	public PublishArgs getMethodArgs()
	{
		return _methodArgs;
	}

	public void setMethodArgs(PublishArgs value)
	{
		_methodArgs = value;
	}
}
