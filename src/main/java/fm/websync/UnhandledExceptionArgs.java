package fm.websync;

/**
 * Arguments raised for an exception thrown in a callback; a handler sets Handled to keep it from being raised again.
 */
public class UnhandledExceptionArgs
{
	private Exception _exception;

	public Exception getException()
	{
		return _exception;
	}

	public void setException(Exception value)
	{
		_exception = value;
	}

	/**
	 * Defaults to false, so the exception is raised again unless a handler sets this.
	 */
	private boolean _handled;

	public boolean getHandled()
	{
		return _handled;
	}

	public void setHandled(boolean value)
	{
		_handled = value;
	}
}
