package fm.websync;

/**
 * Arguments of a successful unsubscribe; forced when the client dropped the channels itself (on disconnect or reconnect).
 */
public class UnsubscribeSuccessArgs extends BaseSuccessArgs
{
	String[] __channels;

	public String[] getChannels()
	{
		return __channels;
	}

	/**
	 * True only when the client dropped the channels itself; set only within the package.
	 */
	boolean __forced;

	public boolean getForced()
	{
		return __forced;
	}
}
