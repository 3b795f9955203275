package fm.websync;

/**
 * Arguments of the static event raised when the publish response arrives.
 */
public class ClientPublishResponseArgs extends BaseClientResponseEventArgs
{
	/**
	 * The publish arguments whose reply this is; null until set.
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
