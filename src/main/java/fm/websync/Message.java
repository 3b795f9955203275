/*
 * Models one Bayeux message: its fixed fields are plain accessors, while tag, session id, timeout,
 * acknowledgement, binary switch and server actions live as JSON in the inherited extensions. The
 * payload is kept in two lazily synced fields, bytes and JSON text; each setter leaves at most one
 * set, and each getter fills in the other on first read. Static helpers convert arrays of messages
 * to and from JSON through the package Serializer, and to and from a length-prefixed binary frame
 * that carries each payload as raw bytes beside the message's JSON.
 */
package fm.websync;

import fm.Holder;
import fm.NullableBoolean;
import fm.NullableDate;
import fm.NullableGuid;
import fm.NullableInteger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

/**
 * A Bayeux message. Values with no field of their own travel in the extensions. The data is held
 * as bytes or JSON, as in NotifyArgs.
 */
public class Message extends Extensible
{
	private String _bayeuxChannel;
	private String[] _channels;
	private Record[] _records;
	private NullableGuid _clientId = new NullableGuid();
	private String _id;
	private String _error;
	private boolean _successful;
	private String _version;
	private String _minimumVersion;
	private ConnectionType[] _supportedConnectionTypes;
	private NullableConnectionType _connectionType = new NullableConnectionType();
	private Advice _advice;
	private NullableDate _timestamp = new NullableDate();
	/**
	 * Guards only setDataJson; the extension setters below always pass false, so their values are
	 * never checked.
	 */
	private boolean _validate = true;
	/**
	 * Package-visible so toBinaryMultiple can blank and restore them; after a setter at most one
	 * is set, and each getter caches the other form from it.
	 */
	byte[] __dataBytes;
	String __dataJson;

	public Message()
	{
	}

	public Message(String bayeuxChannel)
	{
		_bayeuxChannel = bayeuxChannel;
	}

	public static Message fromJson(String json) throws Exception
	{
		return Serializer.deserializeMessage(json);
	}

	public static String toJsonMultiple(Message[] messages)
	{
		return Serializer.serializeMessageArray(messages);
	}

	public static Message[] fromJsonMultiple(String json) throws Exception
	{
		return Serializer.deserializeMessageArray(json);
	}

	/**
	 * For each message: a 4-byte big-endian length and the message's JSON without its data, then a
	 * 4-byte big-endian length and the raw data bytes.
	 */
	public static byte[] toBinaryMultiple(Message[] messages) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (Message message : messages)
		{
			// Read before the lock, which turns JSON-only data into bytes once; the restore below
			// then keeps that cached form.
			byte[] data = message.getDataBytes();
			byte[] json;
			// With both data fields blank the message serializes without its payload, so the data
			// goes only in the raw section; restoring leaves the caller's message as it was, and
			// the lock hides the blank state from other code that synchronizes on the message.
			synchronized (message)
			{
				String dataJson = message.__dataJson;
				message.__dataJson = null;
				message.__dataBytes = null;
				json = fm.Encoding.getUTF8().getBytes(Serializer.serializeMessage(message));
				message.__dataJson = dataJson;
				message.__dataBytes = data;
			}
			// Example: 40 bytes of JSON and 3 data bytes frame as 4 + 40 + 4 + 3 = 51 bytes.
			out.writeInt(json.length);
			out.write(json);
			out.writeInt(data.length);
			out.write(data);
		}
		return bytes.toByteArray();
	}

	public static Message[] fromBinaryMultiple(byte[] binary) throws Exception
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(binary));
		ArrayList<Message> messages = new ArrayList<Message>();
		// On a byte-array stream available() is the count of unread bytes, so reading stops at the
		// end; a cut-off frame makes readInt or readFully throw EOFException.
		while (in.available() > 0)
		{
			byte[] json = new byte[in.readInt()];
			in.readFully(json);
			Message message = fromJson(new String(json, "UTF-8"));
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			// setDataBytes also clears any data JSON parsed with the message, so the raw bytes
			// take its place.
			message.setDataBytes(data);
			messages.add(message);
		}
		return messages.toArray(new Message[0]);
	}

	/**
	 * The single subscription channel where the message names one, else the Bayeux channel (in
	 * the form the caller gave it for a service channel).
	 */
	public String getChannel()
	{
		// Example: channels {"/a"} gives "/a"; null, empty or several channels fall back to the
		// Bayeux channel, so "/service/chat" gives "/chat" and "/meta/connect" stays unchanged.
		String[] channels = _channels;
		if (channels != null && channels.length == 1)
			return channels[0];
		return MetaChannels.convertChannelFromServiced(_bayeuxChannel);
	}

	public MessageType getType()
	{
		// With no Bayeux channel there is no type; any channel not listed below, an unlisted /meta
		// one included, is Service when it starts with "/service/" and Publish otherwise.
		String channel = _bayeuxChannel;
		if (channel == null)
			return null;
		switch (channel)
		{
			case "/meta/handshake": return MessageType.Connect;
			case "/meta/connect": return MessageType.Stream;
			case "/meta/disconnect": return MessageType.Disconnect;
			case "/meta/bind": return MessageType.Bind;
			case "/meta/unbind": return MessageType.Unbind;
			case "/meta/subscribe": return MessageType.Subscribe;
			case "/meta/unsubscribe": return MessageType.Unsubscribe;
			case "/meta/notify": return MessageType.Notify;
			default: return MetaChannels.isServiceChannel(channel) ? MessageType.Service : MessageType.Publish;
		}
	}

	/**
	 * True for the handshake, which goes out before the client has an id.
	 */
	public boolean isConnect()
	{
		return getType() == MessageType.Connect;
	}

	public byte[] getDataBytes() throws Exception
	{
		byte[] value = __dataBytes;
		// Both fields are copied to locals so the check and the decode use the same values; the
		// holder starts at null, so if tryBase64Decode sets nothing the result stays null and the
		// next call decodes again.
		String json = __dataJson; // only fetch it once!
		if ( value == null && json != null )
		{
			Holder<byte[]> holder = new Holder<byte[]>(value);
			Crypto.tryBase64Decode( fm.Serializer.deserializeString( json ), holder );
			value = holder.getValue();
			__dataBytes = value;
		}
		return value;
	}

	public String getDataJson()
	{
		String json = __dataJson;
		byte[] value = __dataBytes; // only fetch it once!
		if ( json == null && value != null )
		{
			// Example: bytes {1, 2, 3} encode to "AQID", which is serialized as a JSON string and
			// cached.
			json = fm.Serializer.serializeString( Crypto.base64Encode( value ) );
			__dataJson = json;
		}
		return json;
	}

	public boolean getIsBinary() throws Exception
	{
		return getDataBytes() != null;
	}

	public void setDataBytes(byte[] dataBytes)
	{
		__dataJson = null;
		__dataBytes = dataBytes;
	}

	public void setDataJson(String json) throws Exception
	{
		// Null skips the check and clears both fields; other text is checked only while validation
		// is on.
		if ( _validate && json != null && !fm.Serializer.isValidJson( json ) )
			throw new Exception( "The value is not valid JSON." );
		__dataJson = json;
		__dataBytes = null;
	}

	/**
	 * With validation off, data JSON is taken as it is.
	 */
	public void setValidate(boolean value)
	{
		_validate = value;
	}

	public String getTag() throws Exception
	{
		// Each extension accessor keeps its value as JSON under an "fm."-prefixed name in the
		// inherited extensions and converts it with fm.Serializer.
		return fm.Serializer.deserializeString( super.getExtensionValueJson( "fm.tag" ) );
	}

	public NullableGuid getSessionId() throws Exception
	{
		return fm.Serializer.deserializeGuid( super.getExtensionValueJson( "fm.sessionId" ) );
	}

	public void setSessionId(NullableGuid value) throws Exception
	{
		// The JSON here is produced by the serializer, so it is stored without a second check.
		super.setExtensionValueJson( "fm.sessionId", fm.Serializer.serializeGuid( value ), false );
	}

	public NullableInteger getServerTimeout() throws Exception
	{
		return fm.Serializer.deserializeInteger( super.getExtensionValueJson( "fm.timeout" ) );
	}

	public void setLastClientId(NullableGuid value) throws Exception
	{
		super.setExtensionValueJson( "fm.lastClientId", fm.Serializer.serializeGuid( value ), false );
	}

	public void setLastSessionId(NullableGuid value) throws Exception
	{
		super.setExtensionValueJson( "fm.lastSessionId", fm.Serializer.serializeGuid( value ), false );
	}

	public void setAcknowledgement(NullableBoolean value) throws Exception
	{
		super.setExtensionValueJson( "fm.ack", fm.Serializer.serializeBoolean( value ), false );
	}

	public NullableBoolean getDisableBinary()
	{
		return fm.Serializer.deserializeBoolean( super.getExtensionValueJson( "fm.disableBinary" ) );
	}

	public void setDisableBinary(NullableBoolean value) throws Exception
	{
		super.setExtensionValueJson( "fm.disableBinary", fm.Serializer.serializeBoolean( value ), false );
	}

	/**
	 * The server actions a reply carries, or null.
	 */
	public Message[] getServerActions() throws Exception
	{
		return Serializer.deserializeMessageArray( super.getExtensionValueJson( "fm.serverActions" ) );
	}

	public String getBayeuxChannel()
	{
		return _bayeuxChannel;
	}

	public void setBayeuxChannel(String value)
	{
		_bayeuxChannel = value;
	}

	public String[] getChannels()
	{
		return _channels;
	}

	public void setChannels(String[] value)
	{
		_channels = value;
	}

	public Record[] getRecords()
	{
		return _records;
	}

	public void setRecords(Record[] value)
	{
		_records = value;
	}

	public NullableGuid getClientId()
	{
		return _clientId;
	}

	public void setClientId(NullableGuid value)
	{
		_clientId = value;
	}

	public String getId()
	{
		return _id;
	}

	public void setId(String value)
	{
		_id = value;
	}

	public String getError()
	{
		return _error;
	}

	public void setError(String value)
	{
		_error = value;
	}

	public boolean getSuccessful()
	{
		return _successful;
	}

	public void setSuccessful(boolean value)
	{
		_successful = value;
	}

	public String getVersion()
	{
		return _version;
	}

	public void setVersion(String value)
	{
		_version = value;
	}

	public String getMinimumVersion()
	{
		return _minimumVersion;
	}

	public void setMinimumVersion(String value)
	{
		_minimumVersion = value;
	}

	public ConnectionType[] getSupportedConnectionTypes()
	{
		return _supportedConnectionTypes;
	}

	public void setSupportedConnectionTypes(ConnectionType[] value)
	{
		_supportedConnectionTypes = value;
	}

	public NullableConnectionType getConnectionType()
	{
		return _connectionType;
	}

	public void setConnectionType(NullableConnectionType value)
	{
		_connectionType = value;
	}

	public Advice getAdvice()
	{
		return _advice;
	}

	public void setAdvice(Advice value)
	{
		_advice = value;
	}

	public NullableDate getTimestamp()
	{
		return _timestamp;
	}

	public void setTimestamp(NullableDate value)
	{
		// Null becomes an empty NullableDate, so getTimestamp never returns null.
		_timestamp = value != null ? value : new NullableDate();
	}
}
