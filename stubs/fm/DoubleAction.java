// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

public interface DoubleAction<T1, T2>
{
	void invoke(T1 p1, T2 p2);
}
