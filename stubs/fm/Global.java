// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

public class Global
{
	public static <T> T tryCast(Object o, Class<T> type)
	{
		return type.isInstance(o) ? type.cast(o) : null;
	}
}
