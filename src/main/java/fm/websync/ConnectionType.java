package fm.websync;

/**
 * The ways a client can stream from the server.
 */
public enum ConnectionType
{
	/**
	 * Unknown is a value of its own; an absent type is an empty NullableConnectionType.
	 */
	WebSocket, LongPolling, CallbackPolling, IFrame, Flash, Unknown
}
