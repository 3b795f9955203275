/*
 * Presents a successful publish with the same shape as the failure case: the channel comes from a
 * package-private field, the tag from the "fm.tag" extension, and the payload from two cached
 * forms in which each form is converted lazily from the other.
 */
package fm.websync;

import fm.Holder;

public class PublishSuccessArgs extends BaseSuccessArgs
{
	public String getChannel()
	{
		return this.__channel;
	}

	public byte[] getDataBytes() throws Exception
	{
		byte[] value = __dataBytes;
		String json = __dataJson; // only fetch it once!
		if ( value != null )
			return value;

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
			// For example, the bytes {1, 2, 3} become the JSON string "\"AQID\"", cached so
			// repeated calls do not re-encode.
			json = fm.Serializer.serializeString( Crypto.base64Encode( value ) );
			__dataJson = json;
			return json;
		}
		return null;
	}

	public boolean getIsBinary() throws Exception
	{
		// This is true for any payload that getDataBytes can produce, including a decodable JSON
		// string.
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
