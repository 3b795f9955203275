package fm.websync;

import fm.NullableGuid;

import java.util.HashMap;

/**
 * The client that sent a notification, as the server describes it in ext fm.notifying.
 */
public class NotifyingClient
{
	/**
	 * Starts empty, but the setter stores whatever it is given, null included.
	 */
	private NullableGuid _clientId = new NullableGuid();
	/**
	 * Records by key; null until set.
	 */
	private HashMap<String, Record> _boundRecords;

	public static NotifyingClient fromJson(String json) throws Exception
	{
		return Serializer.deserializeNotifyingClient(json);
	}

	public NullableGuid getClientId()
	{
		return _clientId;
	}

	public void setClientId(NullableGuid value)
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
