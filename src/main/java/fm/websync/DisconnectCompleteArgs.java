package fm.websync;

/**
 * Arguments raised when a disconnect completes: the error, if any.
 */
public class DisconnectCompleteArgs extends BaseOutputArgs
{
	/**
	 * Null when the disconnect completed without an error.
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
