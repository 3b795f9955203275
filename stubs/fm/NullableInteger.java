// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

public class NullableInteger extends Nullable<Integer>
{
	public NullableInteger()
	{
		super(null);
	}

	public NullableInteger(Integer value)
	{
		super(value);
	}
}
