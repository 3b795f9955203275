/*
 * Presents a successful notify in the same way as the failure case. The client id and tag come
 * from JSON extension values, and the payload is held in two lazily cross-converted forms: a
 * base64 JSON string and raw bytes.
 */
package fm.websync;

import fm.Guid;
import fm.Holder;
import fm.NullableGuid;

public class NotifySuccessArgs extends BaseSuccessArgs
{
	public Guid getClientId() throws Exception
	{
		NullableGuid clientId = fm.Serializer.deserializeGuid( super.getExtensionValueJson( "fm.notify" ) );
		// An absent client id is reported as Guid.empty, not null.
		return clientId.getHasValue() ? clientId.getValue() : Guid.empty;
	}

	public byte[] getDataBytes() throws Exception
	{
		byte[] value = __dataBytes;
		String json = __dataJson; // only fetch it once!
		if ( value != null )
			return value;

		// Decoding happens only when no bytes are cached yet, and the decoded result is stored so
		// later calls return it directly.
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
		return getDataBytes() != null;
	}

	public String getTag() throws Exception
	{
		return fm.Serializer.deserializeString( super.getExtensionValueJson( "fm.tag" ) );
	}

	byte[] __dataBytes;
	String __dataJson;
}
