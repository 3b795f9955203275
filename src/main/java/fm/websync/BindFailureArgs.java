package fm.websync;

/**
 * Arguments of a failed bind: the records that were not bound.
 */
public class BindFailureArgs extends BaseFailureArgs
{
	/**
	 * Package-private with no setter; only code in this package fills it.
	 */
	Record[] __records;

	public Record[] getRecords()
	{
		return __records;
	}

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
