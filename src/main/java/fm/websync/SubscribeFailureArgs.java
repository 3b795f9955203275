package fm.websync;

/**
 * Arguments of a failed subscribe: the channels that were not subscribed.
 */
public class SubscribeFailureArgs extends BaseFailureArgs
{
	/**
	 * Set only from within the package. There is no public setter, and the getter returns this
	 * array itself.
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
