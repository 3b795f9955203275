package fm.websync;

/**
 * Arguments raised when a socket could not be opened.
 */
public class SocketOpenFailureArgs
{
	/**
	 * The open error, with any ExecutionException wrapper already stripped by WebSocketTransfer.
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
