// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

public class NullableGuid extends Nullable<Guid>
{
	public NullableGuid()
	{
		super(null);
	}

	public NullableGuid(Guid value)
	{
		super(value);
	}
}
