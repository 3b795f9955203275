// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

import java.util.UUID;

public class Guid
{
	public static final Guid empty = new Guid(new UUID(0, 0));

	private final UUID _uuid;

	public Guid(UUID uuid)
	{
		_uuid = uuid;
	}

	public static Guid newGuid()
	{
		return new Guid(UUID.randomUUID());
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Guid && ((Guid)o)._uuid.equals(_uuid);
	}

	@Override
	public int hashCode()
	{
		return _uuid.hashCode();
	}

	@Override
	public String toString()
	{
		return _uuid.toString();
	}
}
