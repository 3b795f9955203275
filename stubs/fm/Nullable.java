// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

/** Base of the Nullable types: a value that may be absent (a null value means none). */
public abstract class Nullable<T>
{
	private T _value;

	protected Nullable(T value)
	{
		_value = value;
	}

	public boolean getHasValue()
	{
		return _value != null;
	}

	public boolean hasValue()
	{
		return getHasValue();
	}

	public T getValue()
	{
		return _value;
	}
}
