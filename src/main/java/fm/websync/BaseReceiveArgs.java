package fm.websync;

import fm.Holder;

/**
 * Base arguments of a delivery. The data converts lazily between bytes and JSON, as in
 * NotifyArgs.
 */
public abstract class BaseReceiveArgs extends BaseOutputArgs
{
	private ConnectionType _connectionType;
	private int _reconnectAfter;
	/**
	 * Either field may be null. The missing form is derived on first read and cached; when both
	 * are null, there is no data.
	 */
	byte[] __dataBytes;
	String __dataJson;

	protected BaseReceiveArgs(String dataJson, byte[] dataBytes, ConnectionType connectionType, int reconnectAfter)
	{
		__dataJson = dataJson;
		__dataBytes = dataBytes;
		_connectionType = connectionType;
		_reconnectAfter = reconnectAfter;
	}

	public byte[] getDataBytes() throws Exception
	{
		byte[] value = __dataBytes;
		String json = __dataJson; // only fetch it once!
		if ( value == null && json != null )
		{
			// A JSON string of base64 becomes bytes; anything else gives null.
			Holder<byte[]> holder = new Holder<byte[]>(value);
			// For example, the JSON string "AQI=" decodes to the two bytes 1, 2.
			Crypto.tryBase64Decode( fm.Serializer.deserializeString( json ), holder );
			value = holder.getValue();
			// A failed decode caches null, so the next call tries the decode again.
			__dataBytes = value;
		}
		return value;
	}

	public String getDataJson()
	{
		String json = __dataJson;
		byte[] value = __dataBytes; // only fetch it once!
		if ( json == null && value != null )
		{
			// For example, the bytes 1, 2 become the JSON string "AQI=", quotes included.
			json = fm.Serializer.serializeString( Crypto.base64Encode( value ) );
			__dataJson = json;
		}
		return json;
	}

	/**
	 * This throws whenever getDataBytes throws. The data counts as binary only when bytes are
	 * present or the JSON decodes as base64.
	 */
	public boolean getIsBinary() throws Exception
	{
		return getDataBytes() != null;
	}

	public ConnectionType getConnectionType()
	{
		return _connectionType;
	}

	/**
	 * Gets or sets the milliseconds to wait before the next stream request.
	 */
	public int getReconnectAfter()
	{
		return _reconnectAfter;
	}

	public void setReconnectAfter(int value)
	{
		_reconnectAfter = value;
	}
}
