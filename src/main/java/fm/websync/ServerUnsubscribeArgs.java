package fm.websync;

/**
 * Arguments raised when the server unsubscribes this client from channels.
 */
public class ServerUnsubscribeArgs extends BaseOutputArgs
{
	String[] __channels;

	public String[] getChannels()
	{
		// Returns the held array, not a copy; package code sets it.
		return __channels;
	}
}
