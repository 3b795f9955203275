package fm.websync;

/**
 * Arguments raised when an open socket fails.
 */
public class SocketStreamFailureArgs
{
	/**
	 * Why the stream ended: a peer close with its status code, or the listener's error.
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
}
