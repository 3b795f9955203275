package fm.websync;

import fm.Holder;

/**
 * Arguments of a failed service call: the channel as the caller gave it and the data.
 */
public class ServiceFailureArgs extends BaseFailureArgs
{
	public String getChannel()
	{
		return __channel;
	}

	/**
	 * Bytes are decoded from the JSON on first read and kept; a failed decode keeps nothing.
	 */
	public byte[] getDataBytes() throws Exception
	{
		byte[] value = __dataBytes;
		String json = __dataJson; // only fetch it once!
		if ( value == null && json != null )
		{
			// A JSON string of base64 becomes bytes; anything else gives null.
			Holder<byte[]> holder = new Holder<byte[]>(value);
			Crypto.tryBase64Decode( fm.Serializer.deserializeString( json ), holder );
			value = holder.getValue();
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
			json = fm.Serializer.serializeString( Crypto.base64Encode( value ) );
			__dataJson = json;
		}
		return json;
	}

	/**
	 * Also true for JSON data that is a base64 string.
	 */
	public boolean getIsBinary() throws Exception
	{
		return getDataBytes() != null;
	}

	/**
	 * There are no public setters; package code fills these fields.
	 */
	String __channel;
	byte[] __dataBytes;
	String __dataJson;
}
