package fm.websync;

/**
 * Arguments of a request event; a handler sets Cancel to stop the request.
 */
public abstract class BaseClientRequestEventArgs extends BaseClientEventArgs
{
	/**
	 * False by default, so the request goes ahead unless a handler sets it.
	 */
	private boolean _cancel;

	public boolean getCancel()
	{
		return _cancel;
	}

	public void setCancel(boolean value)
	{
		_cancel = value;
	}
}
