package fm.websync;

/**
 * Arguments of a failed unsubscribe.
 */
public class UnsubscribeFailureArgs extends BaseFailureArgs
{
	/**
	 * The channels of the failed unsubscribe; set only within the package.
	 */
	String[] __channels;

	public String[] getChannels()
	{
		return __channels;
	}
}
