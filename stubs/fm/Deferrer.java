// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Runs an action with its state later, on a daemon timer thread. */
public class Deferrer
{
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "fm-deferrer");
		thread.setDaemon(true);
		return thread;
	});

	public static void defer(SingleAction<Object> action, int timeout, Object state)
	{
		timer.schedule(() -> action.invoke(state), timeout, TimeUnit.MILLISECONDS);
	}
}
