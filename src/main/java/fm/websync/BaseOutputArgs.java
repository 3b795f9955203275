package fm.websync;

import fm.NullableDate;

/**
 * Base arguments handed to callbacks: the client and the server's timestamp.
 */
public abstract class BaseOutputArgs extends Extensible
{
	private Client _client;

	public Client getClient()
	{
		return _client;
	}

	public void setClient(Client value)
	{
		_client = value;
	}

	/**
	 * Starts as a new NullableDate rather than null, so it can be read before a timestamp is set.
	 */
	private NullableDate _timestamp = new NullableDate();

	public NullableDate getTimestamp()
	{
		return _timestamp;
	}

	public void setTimestamp(NullableDate value)
	{
		_timestamp = value;
	}
}
