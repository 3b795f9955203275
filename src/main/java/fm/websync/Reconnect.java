package fm.websync;

/**
 * The server's advice on how to reconnect after a failed stream.
 */
public enum Reconnect
{
	/**
	 * The constant order sets each ordinal, so adding a value should go at the end.
	 */
	Retry, Handshake, None
}
