// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

public class Holder<T>
{
	private T _value;

	public Holder(T value)
	{
		_value = value;
	}

	public T getValue()
	{
		return _value;
	}

	public void setValue(T value)
	{
		_value = value;
	}
}
