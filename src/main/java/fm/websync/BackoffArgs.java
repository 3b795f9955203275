package fm.websync;

/**
 * Arguments of a retry backoff: the retry index (0 first) and the last timeout.
 */
public class BackoffArgs
{
	/**
	 * Zero for the first retry. Both values are zero until set.
	 */
	private int _index;

	public int getIndex()
	{
		return _index;
	}

	public void setIndex(int value)
	{
		_index = value;
	}

	private int _lastTimeout;

	public int getLastTimeout()
	{
		return _lastTimeout;
	}

	public void setLastTimeout(int value)
	{
		_lastTimeout = value;
	}
}
