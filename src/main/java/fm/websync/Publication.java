/*
 * Holds one publication's channel, data JSON, error text, success flag and timestamp, plus
 * extensions from Extensible; the data setter checks JSON while the package-only validation switch
 * is on.
 */
package fm.websync;

import fm.NullableDate;

/**
 * A publication: a channel, its data and the server's answer.
 */
public class Publication extends Extensible
{
	private String _dataJson;
	private String _error;
	private boolean _successful;
	private NullableDate _timestamp = new NullableDate();
	private boolean _validate = true;

	/**
	 * Stored as given, with no check and no service-prefix conversion.
	 */
	private String _channel;

	public String getChannel()
	{
		return _channel;
	}

	public void setChannel(String value)
	{
		_channel = value;
	}

	public String getDataJson()
	{
		return _dataJson;
	}

	/**
	 * Invalid JSON throws unless validation is off.
	 */
	public void setDataJson(String value) throws Exception
	{
		if (_validate && value != null && !fm.Serializer.isValidJson(value))
			throw new Exception("The value is not valid JSON.");
		_dataJson = value;
	}

	public String getError()
	{
		return _error;
	}

	public void setError(String value)
	{
		_error = value;
	}

	public boolean getSuccessful()
	{
		return _successful;
	}

	public void setSuccessful(boolean value)
	{
		_successful = value;
	}

	public NullableDate getTimestamp()
	{
		return _timestamp;
	}

	public void setTimestamp(NullableDate value)
	{
		// Null becomes an empty NullableDate, so getTimestamp never returns null.
		_timestamp = value != null ? value : new NullableDate();
	}

	/**
	 * Package-private, so only code in fm.websync can turn the JSON check off.
	 */
	void setValidate(boolean value)
	{
		_validate = value;
	}
}
