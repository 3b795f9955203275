package fm.websync;

import fm.Nullable;

/**
 * A ConnectionType that may be absent.
 */
public class NullableConnectionType extends Nullable<ConnectionType>
{
	public NullableConnectionType()
	{
		// Null creates the empty state.
		super(null);
	}

	public NullableConnectionType(ConnectionType value)
	{
		super(value);
	}
}
