/*
 * Describes a publishing client by its id, which starts as an empty NullableGuid rather than null,
 * and its bound records keyed by string, which start null.
 */
package fm.websync;

import fm.NullableGuid;

import java.util.HashMap;

/**
 * The client that made a publication.
 */
public class PublishingClient
{
	private NullableGuid _clientId = new NullableGuid();
	private HashMap<String, Record> _boundRecords;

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
