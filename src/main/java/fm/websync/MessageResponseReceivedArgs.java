package fm.websync;

/**
 * Arguments raised when a reply has been received.
 */
public class MessageResponseReceivedArgs
{
	/**
	 * Null until set by whoever raises the hook.
	 */
	private Message[] _responses;

	public Message[] getResponses()
	{
		return _responses;
	}

	public void setResponses(Message[] value)
	{
		_responses = value;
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
