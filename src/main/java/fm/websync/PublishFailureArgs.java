/*
 * Presents a failed publish: the target channel and payload fields are package-private and are
 * assigned directly within the package. The tag is read from the "fm.tag" extension value. The
 * payload getters derive each form from the other, either base64-decoding the JSON string or
 * encoding the bytes, and cache the result.
 */
package fm.websync;

import fm.Holder;

public class PublishFailureArgs extends BaseFailureArgs
{
	public String getChannel()
	{
		return __channel;
	}

	public byte[] getDataBytes() throws Exception
	{
		byte[] value = __dataBytes;
		String json = __dataJson; // only fetch it once!
		if ( value != null )
			return value;

		// For example, the JSON "\"AQID\"" decodes to the bytes {1, 2, 3}, which are then cached.
		if ( json != null )
		{
			Holder<byte[]> holder = new Holder<byte[]>(value);
			Crypto.tryBase64Decode( fm.Serializer.deserializeString( json ), holder );
			value = holder.getValue();
			__dataBytes = value;
			return value;
		}
		return null;
	}

	public String getDataJson()
	{
		String json = __dataJson;
		byte[] value = __dataBytes; // only fetch it once!
		if ( json != null )
			return json;

		if ( value != null )
		{
			json = fm.Serializer.serializeString( Crypto.base64Encode( value ) );
			__dataJson = json;
			return json;
		}
		return null;
	}

	public boolean getIsBinary() throws Exception
	{
		// This can be true for a JSON payload as well, because getDataBytes decodes one when it
		// can.
		return getDataBytes() != null;
	}

	public String getTag() throws Exception
	{
		return fm.Serializer.deserializeString( super.getExtensionValueJson( "fm.tag" ) );
	}

	String __channel;
	byte[] __dataBytes;
	String __dataJson;
}
