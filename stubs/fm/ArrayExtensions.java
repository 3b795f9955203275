// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

public class ArrayExtensions
{
	public static <T> int getLength(T[] array)
	{
		return array.length;
	}
}
