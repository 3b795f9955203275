package fm.websync;

/**
 * A bound record: a key, a JSON value, and whether only the server sees it.
 */
public class Record
{
	private String _key;
	private String _valueJson;
	private boolean _private;
	/**
	 * On by default, so the constructors validate; only package code can turn it off.
	 */
	private boolean _validate = true;

	public Record(String key) throws Exception
	{
		// A record with no value; null skips validation.
		this(key, null);
	}

	public Record(String key, String valueJson) throws Exception
	{
		setKey(key);
		setValueJson(valueJson);
	}

	public Record duplicate() throws Exception
	{
		// Built through the constructor, so the value is validated again and may throw even if
		// this record had validation off.
		Record record = new Record(_key, _valueJson);
		record.setPrivate(_private);
		return record;
	}

	public String getKey()
	{
		return _key;
	}

	public void setKey(String value)
	{
		_key = value;
	}

	public String getValueJson()
	{
		return _valueJson;
	}

	/**
	 * Invalid JSON throws unless validation is off.
	 */
	public void setValueJson(String value) throws Exception
	{
		// A null value is allowed and clears the value.
		if (_validate && value != null && !fm.Serializer.isValidJson(value))
			throw new Exception("The value is not valid JSON.");
		_valueJson = value;
	}

	public boolean getPrivate()
	{
		return _private;
	}

	public void setPrivate(boolean value)
	{
		_private = value;
	}

	void setValidate(boolean value)
	{
		_validate = value;
	}
}
