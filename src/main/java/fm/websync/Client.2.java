package fm.websync;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.DateExtensions;
import fm.Guid;
import fm.HashMapExtensions;
import fm.HttpTransfer;
import fm.IntegerExtensions;
import fm.IntegerMap;
import fm.LongExtensions;
import fm.ManagedThread;
import fm.NullableBoolean;
import fm.NullableDate;
import fm.SingleAction;
import fm.StringExtensions;

import java.util.ArrayList;
import java.util.HashMap;

public class Client extends BaseClient {
	private static String _argsKey;
	private int _batchCounter;
	private Object _batchCounterLock;
	private HashMap<String, Record> _boundRecords;
	private Object _boundRecordsLock;
	private Guid _clientId;
	private ConnectArgs _connectArgs;
	private fm.websync.ConnectionType _connectionType = fm.websync.ConnectionType.LongPolling;
	private int _counter;
	private Object _counterLock;
	private HashMap<String, HashMap<String, fm.SingleAction<fm.websync.SubscribeReceiveArgs>>> _customOnReceives;
	private Object _customOnReceivesLock;
	private boolean _disableWebSockets;
	private Guid _instanceId;
	private boolean _isConnected;
	private boolean _isConnecting;
	private boolean _isDisconnecting;
	private int _lastBackoffIndex;
	private int _lastBackoffTimeout;
	private int _lastInterval;
	private NullableReconnect _lastReconnect = new NullableReconnect();
	private static fm.DoubleAction<Client, ClientBindEndArgs> _onBindEnd;
	private static fm.DoubleAction<Client, ClientBindRequestArgs> _onBindRequest;
	private static fm.DoubleAction<Client, ClientBindResponseArgs> _onBindResponse;
	private HashMap<String, ArrayList<Message>> _pendingReceives;
	private boolean _queueActivated;
	private Object _queueLock;
	private HashMap<String, BindArgs> _rebindCache;
	private ArrayList<fm.websync.Extensible> _reconnectCache;
	private Object _reconnectCacheLock;
	private HashMap<String, ArrayList<ClientRequest>> _requestQueue;
	private MessageTransfer _requestTransfer;
	private ClientResponseArgs _responseArgs;
	private HashMap<String, SubscribeArgs> _resubscribeCache;
	private int _serverTimeout;
	private Guid _sessionId;
	private Object _stateLock;
	private MessageTransfer _streamRequestTransfer;
	private String _streamRequestUrl;
	private HashMap<String, ArrayList<String>> _subscribedChannels;
	private Object _subscribedChannelsLock;
	private HashMap<String, HashMap<String, Object>> _subscribedDynamicProperties;
	private HashMap<String, HashMap<String, fm.SingleAction<fm.websync.SubscribeReceiveArgs>>> _subscribedOnReceives;
	private Object _subscribedOnReceivesLock;
	private fm.websync.ConnectionType[] _supportedConnectionTypes;
	private fm.NullableBoolean _synchronous = new fm.NullableBoolean();
	private fm.IntegerMap _threadCounters;
	private Object _threadCountersLock;
	private String _token;
	private boolean _webSocketOpened;

	private void addToQueue(ClientRequest request, String requestUrl, boolean synchronous, int requestTimeout) {
		requestUrl = requestUrl != null ? requestUrl : super.getRequestUrl();
		// Requests share a queue entry only if they have the same timeout, the same synchronous
		// flag and the same URL. For example, timeout 15000, synchronous true and URL "u" give the
		// key "15000|1u".
		String key = StringExtensions.format("{0}|{1}{2}", IntegerExtensions.toString(requestTimeout),
				synchronous ? "1" : "0", requestUrl);
		synchronized (_queueLock) {
			if (!_requestQueue.containsKey(key)) {
				HashMapExtensions.getItem(_requestQueue).put(key, new ArrayList<ClientRequest>());
			}
			HashMapExtensions.getItem(_requestQueue).get(key).add(request);
		}
	}

	/**
	 * Binds the given records. Every record needs a key and a value.
	 */
	public Client bind(BindArgs bindArgs) throws Exception {
		// A null or empty records array is rejected with the same message. Each record is checked
		// before anything is sent, so one bad record stops the whole bind.
		if (bindArgs.getRecords() != null && ArrayExtensions.getLength(bindArgs.getRecords()) != 0) {
			for (Record record : bindArgs.getRecords()) {
				if (record.getKey() == null) {
					throw new Exception("key cannot be null.");
				}
				if (record.getValueJson() == null) {
					throw new Exception("valueJson cannot be null.");
				}
			}
		} else {
			throw new Exception("records cannot be null.");
		}
		performBind(bindArgs);
		return this;
	}

	boolean checkSynchronous(fm.NullableBoolean methodArgsSynchronous) {
		// The per-call setting wins over the client default. If neither has a value, the call is
		// asynchronous.
		if (methodArgsSynchronous.getHasValue()) {
			return methodArgsSynchronous.getValue();
		} else if (getSynchronous().getHasValue()) {
			return getSynchronous().getValue();
		} else {
			return false;
		}
	}

	private void clearBoundRecords() {
		synchronized (_boundRecordsLock) {
			_boundRecords.clear();
		}
	}

	/**
	 * Each lock is held on its own and never nested, so the two maps are cleared one after the
	 * other, not as one atomic step.
	 */
	private void clearSubscribedChannels() {
		synchronized (_subscribedChannelsLock) {
			_subscribedChannels.clear();
		}
		synchronized (_customOnReceivesLock) {
			_customOnReceives.clear();
		}
	}

	/**
	 * With one URL, the same address is used for normal requests and for the stream.
	 */
	public Client(String requestUrl) throws Exception {
		this(requestUrl, requestUrl);
	}

	public Client(String requestUrl, String streamRequestUrl) throws Exception {
		super(requestUrl);
		_counter = 0;
		_lastBackoffTimeout = 0;
		_lastBackoffIndex = -1;
		_threadCounters = new IntegerMap();
		_threadCountersLock = new Object();
		_lastInterval = 0;
		_lastReconnect = new NullableReconnect(null);
		_connectArgs = null;
		_responseArgs = null;
		_reconnectCacheLock = new Object();
		_reconnectCache = new ArrayList<fm.websync.Extensible>();
		_rebindCache = new HashMap<String, BindArgs>();
		_resubscribeCache = new HashMap<String, SubscribeArgs>();
		_boundRecordsLock = new Object();
		_boundRecords = new HashMap<String, Record>();
		_subscribedChannelsLock = new Object();
		_subscribedChannels = new HashMap<String, ArrayList<String>>();
		_subscribedOnReceivesLock = new Object();
		_subscribedOnReceives = new HashMap<String, HashMap<String, SingleAction<SubscribeReceiveArgs>>>();
		_subscribedDynamicProperties = new HashMap<String, HashMap<String, Object>>();
		_pendingReceives = new HashMap<String, ArrayList<Message>>();
		_customOnReceivesLock = new Object();
		_customOnReceives = new HashMap<String, HashMap<String, SingleAction<SubscribeReceiveArgs>>>();
		_stateLock = new Object();
		_queueLock = new Object();
		_queueActivated = false;
		_requestQueue = new HashMap<String, ArrayList<ClientRequest>>();
		_supportedConnectionTypes = new ConnectionType[0];
		_connectionType = ConnectionType.LongPolling;
		_batchCounter = 0;
		_batchCounterLock = new Object();
		_webSocketOpened = false;
		_counterLock = new Object();
		// This is called last, after every lock and collection exists, because it goes through
		// setters on this instance.
		initialize(streamRequestUrl);
	}

	public Client connect() throws Exception {
		return connect(new ConnectArgs());
	}

	public Client connect(ConnectArgs connectArgs) throws Exception {
		performConnect(connectArgs);
		return this;
	}

	public Client disconnect(DisconnectArgs disconnectArgs) throws Exception {
		performDisconnect(disconnectArgs);
		return this;
	}

	public Client disconnect() throws Exception {
		return disconnect(new DisconnectArgs());
	}

	private void doLongPolling() throws Exception {
		_connectionType = ConnectionType.LongPolling;
		_streamRequestTransfer = MessageTransferFactory.getHttpMessageTransfer();
		// The connection type and a fresh HTTP transfer must be set before the stream is started
		// again. It reuses the arguments and response kept from the last connect.
		activateStream(_connectArgs, _responseArgs);
	}

	public Client endBatch() throws Exception {
		boolean processQueue = false;
		synchronized (_batchCounterLock) {
			// Extra endBatch calls are clamped to 0 rather than going negative. The queue is
			// processed only when the outermost batch ends.
			_batchCounter--;
			if (_batchCounter <= 0) {
				_batchCounter = 0;
				processQueue = true;
			}
		}
		if (processQueue) {
			this.processQueue(false);
		}
		return this;
	}

	public static String generateToken() {
		// The token is the 8 characters that start 12 from the end of the tick count, so the last
		// 4 digits are dropped. An 18-digit "638000000012345678" gives "00001234". The tick string
		// must have at least 12 digits.
		String strTicks = LongExtensions.toString(DateExtensions.getTicks(DateExtensions.getUtcNow()));
		return StringExtensions.substring(strTicks, StringExtensions.getLength(strTicks) - 12, 8);
	}

	/**
	 * Gets a copy of the currently bound records, keyed by record key. Changing the
	 * returned map does not change the bound records.
	 */
	public HashMap<String, Record> getBoundRecords() throws Exception {
		HashMap<String, Record> boundRecords = new HashMap<String, Record>();
		synchronized (_boundRecordsLock) {
			for (String key : HashMapExtensions.getKeys(_boundRecords)) {
				HashMapExtensions.getItem(boundRecords).put(key,
						HashMapExtensions.getItem(_boundRecords).get(key).duplicate());
			}
		}
		return boundRecords;
	}

	private static String getChannelForPublish(Message response, PublishArgs methodArgs) {
		if (response == null) {
			// The server's value is preferred. The request's own channel is used when there is no
			// response or the response leaves the field null. The other getXForY helpers below
			// follow the same rule.
			return methodArgs.__channel;
		} else if (response.getChannel() == null) {
			return methodArgs.__channel;
		} else {
			return response.getChannel();
		}
	}

	private static String getChannelForService(Message response, ServiceArgs methodArgs) {
		if (response == null) {
			return methodArgs.__channel;
		} else if (response.getChannel() == null) {
			return methodArgs.__channel;
		} else {
			return response.getChannel();
		}
	}

	private static String[] getChannelsForSubscribe(Message response, SubscribeArgs methodArgs) {
		if (response == null) {
			return methodArgs.__channels;
		} else if (response.getChannels() == null) {
			return methodArgs.__channels;
		} else {
			return response.getChannels();
		}
	}

	private static String[] getChannelsForUnsubscribe(Message response, UnsubscribeArgs methodArgs) {
		if (response == null) {
			return methodArgs.__channels;
		} else if (response.getChannels() == null) {
			return methodArgs.__channels;
		} else {
			return response.getChannels();
		}
	}

	/**
	 * Gets the client id.
	 */
	public Guid getClientId() {
		return _clientId;
	}

	/**
	 * Gets the current callback for a subscription channel.
	 * 
	 * @param channel The subscription channel to get the callback for.
	 * @return A {@link fm.SingleAction} for the subscription channel or null if none was set.
	 */
	public fm.SingleAction<fm.websync.SubscribeReceiveArgs> getCustomOnReceive(String channel) throws Exception {
		return getCustomOnReceiveWithTag(channel, StringExtensions.empty);
	}

	/**
	 * Gets the current callback for a subscription channel with an optional tag.
	 * 
	 * @param channel The subscription channel to get the callback for.
	 * @param tag     The tag identifying the subscription.
	 * @return A {@link fm.SingleAction} for the subscription channel or null if none was set.
	 */
	public fm.SingleAction<fm.websync.SubscribeReceiveArgs> getCustomOnReceiveWithTag(String channel, String tag)
			throws Exception {
		if (channel == null) {
			throw new Exception("channel cannot be null.");
		}
		if (tag == null) {
			tag = StringExtensions.empty;
		}
		fm.SingleAction<fm.websync.SubscribeReceiveArgs> action = null;
		synchronized (_customOnReceivesLock) {
			HashMap<String, fm.SingleAction<fm.websync.SubscribeReceiveArgs>> channels = null;
			fm.Holder<HashMap<String, fm.SingleAction<fm.websync.SubscribeReceiveArgs>>> holder = new fm.Holder<HashMap<String, fm.SingleAction<fm.websync.SubscribeReceiveArgs>>>(
					channels);
			// The outer map is keyed by tag and the inner map by channel. A null tag means the
			// same as the empty tag. The result is null when the tag or the channel has no
			// callback.
			boolean hasOnReceive = HashMapExtensions.tryGetValue(_customOnReceives, tag, holder);
			channels = holder.getValue();
			if (hasOnReceive) {
				fm.Holder<fm.SingleAction<fm.websync.SubscribeReceiveArgs>> holder2 = new fm.Holder<fm.SingleAction<fm.websync.SubscribeReceiveArgs>>(
						action);
				HashMapExtensions.tryGetValue(channels, channel, holder2);
				action = holder2.getValue();
			}
		}
		return action;
	}

	private static byte[] getDataBytesForNotify(Message response, NotifyArgs methodArgs) throws Exception {
		if (response == null) {
			return methodArgs.__dataBytes;
		} else if (response.getDataBytes() == null) {
			return methodArgs.__dataBytes;
		} else {
			return response.getDataBytes();
		}
	}

	private static byte[] getDataBytesForPublish(Message response, PublishArgs methodArgs) throws Exception {
		if (response == null) {
			return methodArgs.__dataBytes;
		} else if (response.getDataBytes() == null) {
			return methodArgs.__dataBytes;
		} else {
			return response.getDataBytes();
		}
	}

	private static byte[] getDataBytesForService(Message response, ServiceArgs methodArgs) throws Exception {
		if (response == null) {
			return methodArgs.__dataBytes;
		} else if (response.getDataBytes() == null) {
			return methodArgs.__dataBytes;
		} else {
			return response.getDataBytes();
		}
	}

	private static String getDataJsonForNotify(Message response, NotifyArgs methodArgs) {
		if (response == null) {
			return methodArgs.__dataJson;
		} else if (response.getDataJson() == null) {
			return methodArgs.__dataJson;
		} else {
			return response.getDataJson();
		}
	}

	private static String getDataJsonForPublish(Message response, PublishArgs methodArgs) {
		if (response == null) {
			return methodArgs.__dataJson;
		} else if (response.getDataJson() == null) {
			return methodArgs.__dataJson;
		} else {
			return response.getDataJson();
		}
	}

	private static String getDataJsonForService(Message response, ServiceArgs methodArgs) {
		if (response == null) {
			return methodArgs.__dataJson;
		} else if (response.getDataJson() == null) {
			return methodArgs.__dataJson;
		} else {
			return response.getDataJson();
		}
	}

	/**
	 * Gets whether WebSockets are disabled.
	 */
	public boolean getDisableWebSockets() {
		return _disableWebSockets;
	}

	private static fm.websync.Extensions getExtensions(Message response, fm.websync.Extensible methodArgs) {
		if (response != null) {
			// Unlike the other getters, a response that exists always wins here, even when its
			// extensions are null. The request extensions are used only when there is no response.
			return response.getExtensions();
		} else {
			return methodArgs.getExtensions();
		}
	}

	/**
	 * Gets the instance id of this client.
	 */
	public Guid getInstanceId() {
		return _instanceId;
	}

	public boolean getIsConnected() {
		return _isConnected;
	}

	public boolean getIsConnecting() {
		return _isConnecting;
	}

	/**
	 * Gets a value indicating if this client is currently disconnecting.
	 */
	public boolean getIsDisconnecting() {
		return _isDisconnecting;
	}

	private static fm.websync.Record[] getRecordsForBind(Message response, BindArgs methodArgs) {
		if (response == null) {
			return methodArgs.__records;
		} else if (response.getRecords() == null) {
			return methodArgs.__records;
		} else {
			return response.getRecords();
		}
	}

	private static fm.websync.Record[] getRecordsForUnbind(Message response, UnbindArgs methodArgs) {
		if (response == null) {
			return methodArgs.__records;
		} else if (response.getRecords() == null) {
			return methodArgs.__records;
		} else {
			return response.getRecords();
		}
	}

	/**
	 * Gets the current server timeout.
	 */
	public int getServerTimeout() {
		return _serverTimeout;
	}

	/**
	 * Gets the session id.
	 */
	public Guid getSessionId() {
		return _sessionId;
	}

	/**
	 * Gets the stream request timeout, which is the base request timeout plus the
	 * server timeout.
	 */
	public int getStreamRequestTimeout() {
		// Example: a request timeout of 15000 plus a server timeout of 25000 gives 40000.
		return super.getRequestTimeout() + getServerTimeout();
	}

	/**
	 * Gets the base stream request URL.
	 */
	public String getStreamRequestUrl() {
		return _streamRequestUrl;
	}

	public String[] getSubscribedChannels() {
		ArrayList<String> subscribedChannels = new ArrayList<String>();
		synchronized (_subscribedChannelsLock) {
			// The lists for all tags are joined with no removal of duplicates. A channel
			// subscribed under two tags shows up twice.
			for (String tag : HashMapExtensions.getKeys(_subscribedChannels)) {
				ArrayListExtensions.addRange(subscribedChannels, HashMapExtensions.getItem(_subscribedChannels).get(tag));
			}
		}
		return subscribedChannels.toArray(new String[0]);
	}

	public String[] getSubscribedChannels(String tag) {
		ArrayList<String> channels = null;
		synchronized (_subscribedChannelsLock) {
			fm.Holder<ArrayList<String>> holder = new fm.Holder<ArrayList<String>>(channels);
			HashMapExtensions.tryGetValue(_subscribedChannels, tag, holder);
			channels = holder.getValue();
		}
		// An unknown tag gives an empty array, not null.
		channels = channels != null ? channels : new ArrayList<String>();
		return channels.toArray(new String[0]);
	}

	/**
	 * The tag length is put in front so a tag and a channel cannot run together into one key. Tag
	 * "ab" with channel "/c" gives "2|ab/c", and tag "a" with channel "b/c" gives "1|ab/c". A null
	 * tag gives "-1|/c", which stays apart from the empty tag's "0|/c".
	 */
	private static String getSubscribeKey(String channel, String tag) {
		if (tag == null) {
			return StringExtensions.format("-1|{0}", channel);
		} else {
			return StringExtensions.format("{0}|{1}{2}",
					IntegerExtensions.toString(StringExtensions.getLength(tag)), tag, channel);
		}
	}

	/**
	 * Gets a value indicating whether requests should be sent synchronously.
	 */
	public NullableBoolean getSynchronous() {
		return _synchronous;
	}

	/**
	 * Gets the id of the current thread.
	 */
	private String getThreadId() {
		return ManagedThread.currentThreadId();
	}

	private static fm.NullableDate getTimestamp(Message response) {
		if (response != null) {
			return response.getTimestamp();
		} else {
			// Without a response the timestamp is empty, not null.
			return new NullableDate(null);
		}
	}

	/**
	 * Gets the token sent with requests.
	 */
	public String getToken() {
		return _token;
	}

	/**
	 * Gets a value indicating if the current instance is currently in a batch.
	 */
	public boolean inBatch() {
		boolean inBatch = false;
		synchronized (_batchCounterLock) {
			inBatch = _batchCounter > 0;
		}
		return inBatch;
	}

	/**
	 * Gets a value indicating if the current thread is currently within a callback.
	 */
	private boolean inCallback() {
		String threadId = getThreadId();
		boolean inCallback = false;
		synchronized (_threadCountersLock) {
			// A thread counts as inside a callback only while its own counter is above zero.
			// Threads with no entry are outside.
			inCallback = _threadCounters.containsKey(threadId)
					&& HashMapExtensions.getItem(_threadCounters).get(threadId) > 0;
		}
		return inCallback;
	}

	private void initialize(String streamRequestUrl) throws Exception {
		// A null stream URL fails construction before any transfer is created.
		if (streamRequestUrl == null) {
			throw new Exception("streamRequestUrl cannot be null.");
		} else {
			setStreamRequestUrl(HttpTransfer.replaceWildcards(streamRequestUrl));
		}
		// The client default is set to false explicitly, so checkSynchronous's last fallback is
		// reached only if this value is cleared later.
		setSynchronous(new fm.NullableBoolean(false));
		setToken(generateToken());
		setInstanceId(Guid.newGuid());
		_requestTransfer = MessageTransferFactory.getHttpMessageTransfer();
	}

	/**
	 * Sends a notification. The data JSON must not be null or empty.
	 */
	public Client notify(NotifyArgs notifyArgs) throws Exception {
		// An empty string is rejected too, even though the message only says null.
		if (StringExtensions.isNullOrEmpty(notifyArgs.getDataJson())) {
			throw new Exception("dataJson cannot be null.");
		}
		performNotify(notifyArgs);
		return this;
	}

	private void performBind(BindArgs bindArgs) throws Exception {
		if (bindArgs.getAutoRebind().getHasValue() == false) {
			// If auto-rebind is not given, it defaults to on. It defaults to off when bind is
			// called from inside a callback on this thread.
			bindArgs.setAutoRebind(new NullableBoolean(!inCallback()));
		}
		ClientBindRequestArgs requestArgs = new ClientBindRequestArgs();
		requestArgs.setMethodArgs(bindArgs);
		if (raiseRequestEvent(_onBindRequest, requestArgs, "OnBindRequest")) {
			boolean synchronous = checkSynchronous(bindArgs.getSynchronous());
			ClientRequest request = new ClientRequest();

			// The anonymous callback holds this reference so the response can be routed back to
			// performBindCallback.
			Client client = this;
			Message message = new Message("/meta/bind");
			message.setValidate(false);
			message.setRecords(bindArgs.getRecords());
			message.setExtensions(bindArgs.getExtensions());
			request.setMessage(message);

			request.setCallback(new SingleAction<ClientResponseArgs>() {
				@Override
				public void invoke(ClientResponseArgs responseArgs) {
					try {
						client.performBindCallback(responseArgs);
					} catch (Exception e) {
					}
				}
			});
			// The arguments travel with the request under this key, so the callback can get back
			// the same BindArgs object.
			request.setDynamicValue(_argsKey, bindArgs);
			addToQueue(request, bindArgs.getRequestUrl(), synchronous,
					bindArgs.getRequestTimeout().getHasValue() ? bindArgs.getRequestTimeout().getValue() : 0);
			processQueue(false);
		}
	}

	private void performBindCallback(ClientResponseArgs requestArgs) throws Exception {
		BindArgs bindArgs = (BindArgs)(Object) requestArgs.getDynamicValue(_argsKey);
		ClientBindResponseArgs responseArgs = new ClientBindResponseArgs();
		responseArgs.setMethodArgs(bindArgs);
		raiseResponseEvent(_onBindResponse, responseArgs, "OnBindResponse", requestArgs);
		if (requestArgs.getException() != null) {
			// On failure the order is: the failure handlers decide whether to retry, then the
			// complete handlers run, then the end event fires. Only after that is the bind sent
			// again. It is marked as a retry and goes back through bind's validation.
			boolean autoRebind = raiseBindFailure(bindArgs, requestArgs, false);
			raiseBindComplete(bindArgs, requestArgs);
			ClientBindEndArgs bindEnd = new ClientBindEndArgs();
			bindEnd.setMethodArgs(bindArgs);
			raiseCompleteEvent(_onBindEnd, bindEnd, "OnBindEnd", requestArgs);
			if (autoRebind) {
				bindArgs.setIsRetry(true);
				bind(bindArgs);
			}
		} else {
			// Only binds with auto-rebind on are cached. The reconnect cache keeps every such call
			// in order. The rebind cache maps each record key the server returned to the latest
			// call that bound it.
			if (bindArgs.getAutoRebind().hasValue() && bindArgs.getAutoRebind().getValue()) {
				synchronized (_reconnectCacheLock) {
					_reconnectCache.add(bindArgs);
					// The record keys come from the server response, not from the request
					// arguments.
					for (Record record : requestArgs.getResponse().getRecords()) {
						HashMapExtensions.getItem(_rebindCache).put(record.getKey(), bindArgs);
					}
				}
			}
			// Bound records are stored before the success and complete handlers run, so those
			// handlers already see the new records in getBoundRecords.
			addBoundRecords(requestArgs.getResponse().getRecords());
			raiseBindSuccess(bindArgs, requestArgs);
			raiseBindComplete(bindArgs, requestArgs);
			ClientBindEndArgs bindEnd = new ClientBindEndArgs();
			bindEnd.setMethodArgs(bindArgs);
			raiseCompleteEvent(_onBindEnd, bindEnd, "OnBindEnd", requestArgs);
		}
	}

}
