/*
 * Pairs a channel given at construction with a tag that stays null until setTag is called; both
 * fields stay mutable.
 */
package fm.websync;

/**
 * A subscription: a channel and an optional tag.
 */
public class Subscription
{
	private String _channel;
	private String _tag;

	public Subscription(String channel)
	{
		_channel = channel;
	}

	public String getChannel()
	{
		return _channel;
	}

	public void setChannel(String value)
	{
		_channel = value;
	}

	public String getTag()
	{
		return _tag;
	}

	public void setTag(String value)
	{
		_tag = value;
	}
}
