/*
 * Presents a received notification and reports whether the current client sent it. The notifying
 * client is parsed from the "fm.notifying" extension value.
 */
package fm.websync;

import fm.Guid;
import fm.NullableGuid;

public class NotifyReceiveArgs extends BaseReceiveArgs
{
	public NotifyingClient getNotifyingClient() throws Exception
	{
		return NotifyingClient.fromJson( super.getExtensionValueJson( "fm.notifying" ) );
	}

	public boolean getWasSentByMe() throws Exception
	{
		// False whenever either side is unknown, or when the notifying client's id has no value.
		// True only when both ids are equal.
		if ( getNotifyingClient() == null || this.getClient() == null )
			return false;
		NullableGuid notifyingClientId = getNotifyingClient().getClientId();
		Guid clientId = getClient().getClientId();
		if ( !notifyingClientId.getHasValue() )
			return false;
		Guid value = notifyingClientId.getValue();
		return value == null ? value == clientId : value.equals( clientId );
	}

	public NotifyReceiveArgs( String dataJson, byte[] dataBytes, ConnectionType connectionType, int reconnectAfter )
	{
		super( dataJson, dataBytes, connectionType, reconnectAfter );
	}
}
