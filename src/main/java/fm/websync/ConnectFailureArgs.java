/*
 * Failure arguments of a connect, adding whether the failed attempt was a reconnect.
 */
package fm.websync;

/**
 * Arguments of a failed connect.
 */
public class ConnectFailureArgs extends BaseFailureArgs
{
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
