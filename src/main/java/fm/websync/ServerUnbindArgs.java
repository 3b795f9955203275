package fm.websync;

/**
 * Arguments raised when the server unbinds records from this client.
 */
public class ServerUnbindArgs extends BaseOutputArgs
{
	Record[] __records;

	public Record[] getRecords()
	{
		// Returns the held array, not a copy; package code sets it.
		return __records;
	}
}
