package fm.websync;

/**
 * Arguments of a successful subscribe: the channels subscribed.
 */
public class SubscribeSuccessArgs extends BaseSuccessArgs
{
	/**
	 * Set only within the package. The getter hands out this array itself, not a copy.
	 */
	String[] __channels;

	public String[] getChannels()
	{
		return __channels;
	}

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
