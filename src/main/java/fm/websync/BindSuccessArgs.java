package fm.websync;

/**
 * Arguments of a successful bind: the records bound.
 */
public class BindSuccessArgs extends BaseSuccessArgs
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
