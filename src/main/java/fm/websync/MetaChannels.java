/*
 * Static string helpers that add, detect and strip the "/service" prefix.
 */
package fm.websync;

/**
 * Converts channels to and from their serviced form ("/service" + channel).
 */
public class MetaChannels
{
	private static final String servicePrefix = "/service";

	public static String convertChannelToServiced(String channel)
	{
		return servicePrefix + channel;
	}

	public static boolean isServiceChannel(String channel)
	{
		// Example: "/service/chat" matches, while "/servicex" and null do not.
		return channel != null && channel.startsWith(servicePrefix + "/");
	}

	public static String convertChannelFromServiced(String channel)
	{
		// Example: "/service/chat" becomes "/chat"; anything else, null included, comes back
		// unchanged.
		return isServiceChannel(channel) ? channel.substring(servicePrefix.length()) : channel;
	}
}
