package fm.websync;

import fm.Holder;
import fm.SingleAction;

/**
 * Sends data to a channel's service, which answers it. The data is held as bytes or JSON, as in NotifyArgs.
 */
public class ServiceArgs extends BaseInputArgs
{
	/**
	 * The JSON form validates and can throw; the bytes form cannot.
	 */
	public ServiceArgs( String channel, String dataJson ) throws Exception
	{
		setChannel( channel );
		setDataJson( dataJson );
	}

	public ServiceArgs( String channel, byte[] dataBytes )
	{
		setChannel( channel );
		setDataBytes( dataBytes );
	}

	public String getChannel()
	{
		return __channel;
	}

	public void setChannel( String channel )
	{
		// Kept as the caller gave it; no "/service" prefix is added here.
		__channel = channel;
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
			// For bytes 01 02 03 the JSON is the quoted string "AQID".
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

	public void setDataBytes( byte[] dataBytes )
	{
		__dataJson = null; // clear it out since it could be out of date
		__dataBytes = dataBytes;
	}

	/**
	 * Unlike Message, validation here cannot be turned off.
	 */
	public void setDataJson( String json ) throws Exception
	{
		// A null value skips validation and clears both forms, leaving no data.
		if ( json != null && !fm.Serializer.isValidJson( json ) )
			throw new Exception( "The value is not valid JSON." );
		__dataJson = json;
		__dataBytes = null; // clear it out since it could be out of date
	}

	private SingleAction<ServiceSuccessArgs> _onSuccess;

	public SingleAction<ServiceSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<ServiceSuccessArgs> value)
	{
		_onSuccess = value;
	}

	private SingleAction<ServiceFailureArgs> _onFailure;

	public SingleAction<ServiceFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<ServiceFailureArgs> value)
	{
		_onFailure = value;
	}

	private SingleAction<ServiceCompleteArgs> _onComplete;

	public SingleAction<ServiceCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public void setOnComplete(SingleAction<ServiceCompleteArgs> value)
	{
		_onComplete = value;
	}

	/**
	 * Package-private, so package code can set these directly and skip the setters' validation.
	 */
	String __channel;
	byte[] __dataBytes;
	String __dataJson;
}
