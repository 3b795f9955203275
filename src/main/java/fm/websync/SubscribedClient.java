package fm.websync;

import fm.Guid;

import java.util.HashMap;

/**
 * A client subscribed to a channel, with its bound records.
 */
public class SubscribedClient
{
	private Guid _clientId;
	/**
	 * May be null until set. The getter returns the stored map itself, so changes made through it
	 * show through.
	 */
	private HashMap<String, Record> _boundRecords;

	public Guid getClientId()
	{
		return _clientId;
	}

	public void setClientId(Guid value)
	{
		_clientId = value;
	}

	public HashMap<String, Record> getBoundRecords()
	{
		return _boundRecords;
	}

	public void setBoundRecords(HashMap<String, Record> value)
	{
		_boundRecords = value;
	}
}
