/*
 * Presents a failed notify: the client id and tag are read from the base class's JSON extension
 * values. The payload is exposed as cached JSON and byte forms, with each form derived lazily from
 * the other. There are no setters, so the package-private payload fields are assigned directly
 * within the package.
 */
package fm.websync;

import fm.Guid;
import fm.Holder;
import fm.NullableGuid;

public class NotifyFailureArgs extends BaseFailureArgs
{
	public Guid getClientId() throws Exception
	{
		NullableGuid clientId = fm.Serializer.deserializeGuid( super.getExtensionValueJson( "fm.notify" ) );
		// A missing value yields Guid.empty rather than null.
		return clientId.getHasValue() ? clientId.getValue() : Guid.empty;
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
			// The JSON payload is treated as a base64 string, and the decoded bytes are cached in
			// __dataBytes.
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
