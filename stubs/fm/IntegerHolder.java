// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

public class IntegerHolder
{
	private int _value;

	public IntegerHolder(int value)
	{
		_value = value;
	}

	public int getValue()
	{
		return _value;
	}

	public void setValue(int value)
	{
		_value = value;
	}
}
