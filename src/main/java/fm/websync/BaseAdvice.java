package fm.websync;

import fm.NullableInteger;

/**
 * The server's advice for a connection: hosts, the interval before the next stream request, and
 * how to reconnect.
 */
public class BaseAdvice
{
	/**
	 * Hosts is null until set. Interval and reconnect start as new nullable objects, not null, so
	 * they can be read before anything is set.
	 */
	private String[] _hosts;
	private NullableInteger _interval = new NullableInteger();
	private NullableReconnect _reconnect = new NullableReconnect();

	public String[] getHosts()
	{
		return _hosts;
	}

	public void setHosts(String[] value)
	{
		_hosts = value;
	}

	public NullableInteger getInterval()
	{
		return _interval;
	}

	public void setInterval(NullableInteger value)
	{
		_interval = value;
	}

	public NullableReconnect getReconnect()
	{
		return _reconnect;
	}

	public void setReconnect(NullableReconnect value)
	{
		_reconnect = value;
	}
}
