package fm.websync;

import java.util.HashMap;

/**
 * State of one send: its requests, mapped by message id, and whether it is the stream.
 */
public class ClientSendState
{
	private ClientRequest[] _requests;

	public ClientRequest[] getRequests()
	{
		return _requests;
	}

	public void setRequests(ClientRequest[] value)
	{
		_requests = value;
	}

	/**
	 * Keyed by message id so that each reply can be matched back to its request.
	 */
	private HashMap<String, ClientRequest> _requestMapping;

	public HashMap<String, ClientRequest> getRequestMapping()
	{
		return _requestMapping;
	}

	public void setRequestMapping(HashMap<String, ClientRequest> value)
	{
		_requestMapping = value;
	}

	private boolean _isStream;

	public boolean getIsStream()
	{
		return _isStream;
	}

	public void setIsStream(boolean value)
	{
		_isStream = value;
	}
}
