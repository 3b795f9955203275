/*
 * Holds what a successful connect reports, whether it was a reconnect and which connection type
 * was settled on, through plain accessors.
 */
package fm.websync;

/**
 * Arguments of a successful connect: the negotiated connection type.
 */
public class ConnectSuccessArgs extends BaseSuccessArgs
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

	private ConnectionType _connectionType;

	public ConnectionType getConnectionType()
	{
		return _connectionType;
	}

	public void setConnectionType(ConnectionType value)
	{
		_connectionType = value;
	}
}
