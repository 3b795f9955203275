package fm.websync;

/**
 * Returns the milliseconds to wait before a connect retry.
 */
public interface RetryBackoffCallback
{
	/**
	 * The returned value is used as given; nothing here checks its range.
	 */
	int invoke(BackoffArgs e);
}
