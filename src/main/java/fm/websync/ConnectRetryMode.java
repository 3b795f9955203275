package fm.websync;

/**
 * Intelligent retries a failed connect unless its error code is 800 to 899, Aggressive always
 * retries, None never does.
 */
public enum ConnectRetryMode
{
	/**
	 * The constant order sets each ordinal, so adding a mode should go at the end.
	 */
	Intelligent, Aggressive, None
}
