package fm.websync;

/**
 * Arguments raised when a subscribe completes, whether or not it succeeded.
 */
public class SubscribeCompleteArgs extends BaseOutputArgs
{
	/**
	 * True when the completed subscribe was a resubscribe rather than the caller's own.
	 */
	private boolean _isResubscribe;

	public boolean getIsResubscribe()
	{
		return _isResubscribe;
	}

	public void setIsResubscribe(boolean value)
	{
		_isResubscribe = value;
	}
}
