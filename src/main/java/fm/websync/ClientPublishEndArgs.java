package fm.websync;

/**
 * Arguments of the static event raised when the publish operation has ended.
 */
public class ClientPublishEndArgs extends BaseClientEndEventArgs
{
	/**
	 * The arguments given to the publish call; null until set.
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
