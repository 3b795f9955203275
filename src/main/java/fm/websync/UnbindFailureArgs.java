package fm.websync;

/**
 * Arguments of a failed unbind.
 */
public class UnbindFailureArgs extends BaseFailureArgs
{
	/**
	 * The records named by the failed unbind; set only within the package.
	 */
	Record[] __records;

	public Record[] getRecords()
	{
		return __records;
	}
}
