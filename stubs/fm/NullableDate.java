// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

public class NullableDate extends Nullable<java.util.Date>
{
	public NullableDate()
	{
		super(null);
	}

	public NullableDate(java.util.Date value)
	{
		super(value);
	}
}
