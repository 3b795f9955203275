// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

import java.util.HashMap;

public interface SerializeCallback<T>
{
	void invoke(T source, HashMap<String, String> list);
}
