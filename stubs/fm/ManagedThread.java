// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

public class ManagedThread
{
	public static String currentThreadId()
	{
		return Long.toString(Thread.currentThread().getId());
	}
}
