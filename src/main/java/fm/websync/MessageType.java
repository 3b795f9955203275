package fm.websync;

/**
 * The kind of a message, read from its Bayeux channel.
 */
public enum MessageType
{
	/**
	 * Connect is the handshake and Stream is /meta/connect, as Message.getType maps them.
	 */
	Connect, Stream, Disconnect, Bind, Unbind, Subscribe, Unsubscribe, Notify, Service, Publish
}
