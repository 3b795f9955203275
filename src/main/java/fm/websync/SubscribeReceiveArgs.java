package fm.websync;

/**
 * Arguments of a publication delivered on a subscribed channel.
 */
public class SubscribeReceiveArgs extends BaseReceiveArgs
{
	/**
	 * The channel the publication was delivered on.
	 */
	private String _channel;

	/**
	 * The data, connection type and reconnect delay are kept by the base class. Only the channel
	 * is kept here.
	 */
	public SubscribeReceiveArgs( String channel, String dataJson, byte[] dataBytes, ConnectionType connectionType, int reconnectAfter )
	{
		super( dataJson, dataBytes, connectionType, reconnectAfter );
		_channel = channel;
	}

	public String getChannel()
	{
		return _channel;
	}
}
