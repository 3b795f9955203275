package fm.websync;

/**
 * Arguments raised when a bind completes, whether or not it succeeded.
 */
public class BindCompleteArgs extends BaseOutputArgs
{
	/**
	 * True when this completion belongs to a rebind; false unless set.
	 */
	private boolean _isRebind;

	public boolean getIsRebind()
	{
		return _isRebind;
	}

	public void setIsRebind(boolean value)
	{
		_isRebind = value;
	}
}
