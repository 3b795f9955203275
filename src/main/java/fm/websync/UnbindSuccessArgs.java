package fm.websync;

/**
 * Arguments of a successful unbind; forced when the client dropped the records itself (on disconnect or reconnect).
 */
public class UnbindSuccessArgs extends BaseSuccessArgs
{
	Record[] __records;

	public Record[] getRecords()
	{
		return __records;
	}

	/**
	 * False for an unbind the caller asked for, as the tests check.
	 */
	boolean __forced;

	public boolean getForced()
	{
		return __forced;
	}
}
