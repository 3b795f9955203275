package fm.websync;

/**
 * Low defers restreams by the server's interval and tracks callbacks per thread; High streams at
 * once and caches request URLs.
 */
public enum ConcurrencyMode
{
	/**
	 * Low is the mode a client starts with, as set in BaseClient.
	 */
	Low, High
}
