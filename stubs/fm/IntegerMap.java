// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

import java.util.HashMap;

public class IntegerMap extends HashMap<String, Integer>
{
}
