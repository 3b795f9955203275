package fm.websync;

/**
 * Base arguments of the static client events: the client that raised the event.
 */
public abstract class BaseClientEventArgs
{
	/**
	 * Null until the code raising the event sets it.
	 */
	private Client _client;

	public Client getClient()
	{
		return _client;
	}

	public void setClient(Client value)
	{
		_client = value;
	}
}
