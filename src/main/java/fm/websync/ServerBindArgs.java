package fm.websync;

/**
 * Arguments raised when the server binds records to this client.
 */
public class ServerBindArgs extends BaseOutputArgs
{
	Record[] __records;

	public Record[] getRecords()
	{
		// Returns the held array, not a copy; package code sets it.
		return __records;
	}
}
