package fm.websync;

/**
 * Arguments raised when a connect completes, whether or not it succeeded.
 */
public class ConnectCompleteArgs extends BaseOutputArgs
{
	/**
	 * False unless set; it marks a completion that comes from a reconnect.
	 */
	private boolean _isReconnect;

	public boolean getIsReconnect()
	{
		return _isReconnect;
	}

	public void setIsReconnect(boolean value)
	{
		_isReconnect = value;
	}
}
