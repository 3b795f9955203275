package fm.websync;

import fm.Nullable;

/**
 * A Reconnect that may be absent.
 */
public class NullableReconnect extends Nullable<Reconnect>
{
	public NullableReconnect()
	{
		// Null creates the empty state.
		super(null);
	}

	public NullableReconnect(Reconnect value)
	{
		super(value);
	}
}
