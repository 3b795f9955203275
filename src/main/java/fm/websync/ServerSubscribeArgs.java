package fm.websync;

/**
 * Arguments raised when the server subscribes this client to channels.
 */
public class ServerSubscribeArgs extends BaseOutputArgs
{
	String[] __channels;

	public String[] getChannels()
	{
		// Returns the held array, not a copy; package code sets it.
		return __channels;
	}
}
