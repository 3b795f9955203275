/*
 * Holds the arguments for a notify request: a target client id, an optional tag, a payload and
 * three result callbacks. The client id and tag live in the base class as JSON extension values
 * under "fm.notify" and "fm.tag". The payload is kept in two cached forms, a JSON string and raw
 * bytes. Each setter stores one form and clears the other. Each getter returns its own form if
 * present, or else derives it from the other and caches it, so the two forms never disagree.
 */
package fm.websync;

import fm.Guid;
import fm.Holder;
import fm.NullableGuid;
import fm.SingleAction;

public class NotifyArgs extends BaseInputArgs
{
	public Guid getClientId() throws Exception
	{
		NullableGuid clientId = fm.Serializer.deserializeGuid( super.getExtensionValueJson( "fm.notify" ) );
		// When the stored GUID has no value, Guid.empty is returned rather than null.
		return clientId.getHasValue() ? clientId.getValue() : Guid.empty;
	}

	public byte[] getDataBytes() throws Exception
	{
		byte[] value = __dataBytes;
		String json = __dataJson; // only fetch it once!
		if ( value != null )
			return value;

		// Bytes are derived from JSON by reading the JSON string and base64-decoding it. For
		// example, the JSON "\"AQID\"" yields the bytes {1, 2, 3}. The result is cached so later
		// calls skip decoding.
		if ( json != null )
		{
			Holder<byte[]> holder = new Holder<byte[]>(value);
			// The holder starts out holding null, and the decoded bytes are read back from it
			// afterwards.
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
			// The reverse conversion is base64 text wrapped as a JSON string: the bytes {1, 2, 3}
			// become "\"AQID\"", which is cached in the JSON field.
			json = fm.Serializer.serializeString( Crypto.base64Encode( value ) );
			__dataJson = json;
			return json;
		}
		return null;
	}

	public boolean getIsBinary() throws Exception
	{
		// This tests what getDataBytes yields, and that includes bytes decoded from a JSON
		// payload, not only bytes given to setDataBytes. Calling it may therefore fill the byte
		// cache.
		return getDataBytes() != null;
	}

	public SingleAction<NotifyCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public SingleAction<NotifyFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public SingleAction<NotifySuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public String getTag() throws Exception
	{
		return fm.Serializer.deserializeString( super.getExtensionValueJson( "fm.tag" ) );
	}

	public NotifyArgs( Guid clientId, String dataJson ) throws Exception
	{
		this( clientId, dataJson, null );
	}

	/**
	 * A dataJson that is not valid JSON makes this constructor throw from setDataJson.
	 */
	public NotifyArgs( Guid clientId, String dataJson, String tag ) throws Exception
	{
		this.setClientId( clientId );
		this.setDataJson( dataJson );
		this.setTag( tag );
	}

	public NotifyArgs( Guid clientId, byte[] dataBytes ) throws Exception
	{
		this( clientId, dataBytes, null );
	}

	public NotifyArgs( Guid clientId, byte[] dataBytes, String tag ) throws Exception
	{
		this.setClientId( clientId );
		this.setDataBytes( dataBytes );
		this.setTag( tag );
	}

	public void setClientId( Guid clientId ) throws Exception
	{
		super.setExtensionValueJson( "fm.notify", fm.Serializer.serializeGuid( new NullableGuid( clientId ) ), false );
	}

	public void setDataBytes( byte[] dataBytes )
	{
		__dataJson = null; // clear it out since it could be out of date
		__dataBytes = dataBytes;
	}

	public void setDataJson( String json ) throws Exception
	{
		// Null is accepted and, together with the cleared bytes, leaves the request with no
		// payload.
		if ( json != null && !fm.Serializer.isValidJson( json ) )
			throw new Exception( "The value is not valid JSON." );
		__dataJson = json;
		__dataBytes = null; // clear it out since it could be out of date
	}

	public void setOnComplete( SingleAction<NotifyCompleteArgs> onComplete )
	{
		_onComplete = onComplete;
	}

	public void setOnFailure( SingleAction<NotifyFailureArgs> onFailure )
	{
		_onFailure = onFailure;
	}

	public void setOnSuccess( SingleAction<NotifySuccessArgs> onSuccess )
	{
		_onSuccess = onSuccess;
	}

	public void setTag( String tag ) throws Exception
	{
		super.setExtensionValueJson( "fm.tag", fm.Serializer.serializeString( tag ), false );
	}

	private SingleAction<NotifyCompleteArgs> _onComplete;
	private SingleAction<NotifyFailureArgs> _onFailure;
	private SingleAction<NotifySuccessArgs> _onSuccess;
	/**
	 * Either field may be null. A non-null pair always describes the same payload, because the
	 * setters clear the other form.
	 */
	byte[] __dataBytes;
	String __dataJson;
}
