// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

/** Raises an exception on a thread of its own, where it goes uncaught and is reported. */
public class AsyncException
{
	public static void asyncThrow(Exception exception, String source)
	{
		Thread thread = new Thread(() -> {
			throw new RuntimeException(source, exception);
		}, "fm-async-exception");
		thread.setDaemon(true);
		thread.start();
	}
}
