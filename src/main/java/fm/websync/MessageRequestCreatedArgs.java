package fm.websync;

/**
 * Arguments raised when a request is about to be sent.
 */
public class MessageRequestCreatedArgs
{
	/**
	 * Null until set by whoever raises the hook.
	 */
	private Message[] _requests;

	public Message[] getRequests()
	{
		return _requests;
	}

	public void setRequests(Message[] value)
	{
		_requests = value;
	}

	private Object _sender;

	public Object getSender()
	{
		return _sender;
	}

	public void setSender(Object value)
	{
		_sender = value;
	}
}
