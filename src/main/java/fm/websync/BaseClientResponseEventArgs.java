package fm.websync;

/**
 * Arguments of a response event: the error, if any, and the server's reply.
 */
public abstract class BaseClientResponseEventArgs extends BaseClientEventArgs
{
	/**
	 * Null unless an error was recorded; the response may also be null.
	 */
	private Exception _exception;

	public Exception getException()
	{
		return _exception;
	}

	public void setException(Exception value)
	{
		_exception = value;
	}

	private Message _response;

	public Message getResponse()
	{
		return _response;
	}

	public void setResponse(Message value)
	{
		_response = value;
	}
}
