package fm.websync;

import fm.Dynamic;

/**
 * The outcome of a request: an error or the server's replies. Response and Responses are one
 * value: setting the response makes it the only reply.
 */
public class ClientResponseArgs extends Dynamic
{
	private Exception _exception;
	private Message[] _responses;

	public Exception getException()
	{
		return _exception;
	}

	public void setException(Exception value)
	{
		_exception = value;
	}

	public Message getResponse()
	{
		Message[] responses = _responses;
		// Null for a null or empty array; otherwise the first of the replies.
		return responses == null || responses.length == 0 ? null : responses[0];
	}

	public void setResponse(Message value)
	{
		// Null clears every reply rather than storing a one-element array that holds null.
		_responses = value == null ? null : new Message[] { value };
	}

	public Message[] getResponses()
	{
		return _responses;
	}

	public void setResponses(Message[] value)
	{
		_responses = value;
	}

	/**
	 * The code before the first "::" of the error, or -1.
	 */
	public int getErrorCode() throws Exception
	{
		// Uses the same parsing as BaseFailureArgs, so both read error codes identically.
		return BaseFailureArgs.getErrorCode(_exception);
	}
}
