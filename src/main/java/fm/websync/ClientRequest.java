package fm.websync;

import fm.Dynamic;
import fm.SingleAction;

/**
 * A request the client queues: its message and the callback for its reply.
 */
public class ClientRequest extends Dynamic
{
	private Message _message;

	public Message getMessage()
	{
		return _message;
	}

	public void setMessage(Message value)
	{
		_message = value;
	}

	/**
	 * Invoked with the outcome of this request's message; null until set.
	 */
	private SingleAction<ClientResponseArgs> _callback;

	public SingleAction<ClientResponseArgs> getCallback()
	{
		return _callback;
	}

	public void setCallback(SingleAction<ClientResponseArgs> value)
	{
		_callback = value;
	}
}
