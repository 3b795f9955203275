/*
 * Runs a publish/subscribe client over meta channels. A connect sends a handshake, settles on
 * WebSocket or long polling, and then keeps a chain of "/meta/connect" stream requests alive; each
 * stream reply's messages go to subscription, custom or notify callbacks. Bind, unbind, subscribe,
 * unsubscribe, publish, notify, service and disconnect build a Message and add it to a request
 * queue keyed by timeout, sync flag and URL. The queue sends nothing until the stream activates
 * it, and nothing while a batch is open. Each reply goes through a per-operation callback that
 * raises response, failure or success, complete and end events, updates the local maps of bound
 * records and subscriptions, and caches args so they can be replayed after a reconnect. Each
 * shared map has its own lock object, and a per-thread counter records when code is running inside
 * a raised callback.
 */
package fm.websync;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.AsyncException;
import fm.DateExtensions;
import fm.Deferrer;
import fm.Delegate;
import fm.DoubleAction;
import fm.Global;
import fm.Guid;
import fm.HashMapExtensions;
import fm.Holder;
import fm.HttpRequestCreatedArgs;
import fm.HttpResponseReceivedArgs;
import fm.HttpTransfer;
import fm.IntegerExtensions;
import fm.IntegerMap;
import fm.LongExtensions;
import fm.ManagedThread;
import fm.NullableBoolean;
import fm.NullableDate;
import fm.NullableGuid;
import fm.NullableInteger;
import fm.ParseAssistant;
import fm.SingleAction;
import fm.SingleFunction;
import fm.StringExtensions;

import java.util.ArrayList;
import java.util.HashMap;

public class Client extends BaseClient
{
		/**
		 * Key under which every request stores its method args as a dynamic value; each
		 * per-operation callback reads the args back with the same key, so both sides must use
		 * this field.
		 */
		private static String _argsKey;
		/**
		 * Depth of nested startBatch calls. While it is above zero, processQueue keeps requests
		 * queued. It is only read or written under _batchCounterLock.
		 */
		private int _batchCounter;
		/**
		 * Guards _batchCounter so that startBatch, endBatch and inBatch see one consistent depth
		 * across threads.
		 */
		private Object _batchCounterLock;
		/**
		 * Sent as the minimum version in every handshake; set in the static block.
		 */
		private static String _bayeuxMinimumVersion;
		/**
		 * Sent as the version in every handshake; performConnect reads it through the class name.
		 */
		private static String _bayeuxVersion = "1.0";
  //region Fields

		private HashMap<String, Record> _boundRecords;
		/**
		 * Guards _boundRecords, which maps each bound record's key to its record. The map is
		 * filled by bind replies and server binds, trimmed by unbinds, and emptied on disconnect
		 * and reconnect.
		 */
		private Object _boundRecordsLock;
		/**
		 * Set from each successful handshake reply. Once set and not the empty Guid, sendMany
		 * stamps it, along with the session id, on every message except the handshake.
		 */
		private Guid _clientId;
		/**
		 * Args of the connect in progress. The same object is reused by activateStream, by every
		 * stream request and by reconnect.
		 */
		private ConnectArgs _connectArgs;
  /**
   * Transport in use. It starts as long polling and is changed by handshake negotiation,
   * tryWebSocket and doLongPolling. It is copied into receive args and /meta/connect messages, and
   * it picks which transport-specific advice sendCallback applies.
   */
  private ConnectionType _connectionType = ConnectionType.LongPolling;
		/**
		 * Last message id handed out. sendMany raises it by one per message under _counterLock, so
		 * three queued requests get the ids "1", "2" and "3".
		 */
		private int _counter;
		/**
		 * Guards _counter so concurrent sends never reuse an id, because sendCallback matches
		 * replies to requests by that id.
		 */
		private Object _counterLock;
    /**
     * Custom receivers as tag, then channel, then callback, set through setCustomOnReceiveWithTag.
     * receiveMessage gathers these before subscribed receivers and gives each of them an empty
     * property map.
     */
    private java.util.HashMap<String, java.util.HashMap<String, SingleAction<SubscribeReceiveArgs>>> _customOnReceives;
		/**
		 * Guards _customOnReceives; receiveMessage takes it before _subscribedOnReceivesLock and
		 * never holds both at once.
		 */
		private Object _customOnReceivesLock;
		/**
		 * When true, performConnect offers only long polling and a negotiated WebSocket is not
		 * attempted.
		 */
		private boolean _disableWebSockets;
		/**
		 * Random Guid assigned once in initialize; it is never sent by the code shown.
		 */
		private Guid _instanceId;
		/**
		 * Connection flags are written under _stateLock. streamCallback reads them to drop stream
		 * replies that arrive while connecting, disconnecting or disconnected.
		 */
		private boolean _isConnected;
		private boolean _isConnecting;
		private boolean _isDisconnecting;
		/**
		 * Connect retry backoff state. Starting at -1 makes the first retry ask the backoff
		 * function for index 0. A successful handshake resets it to -1 and 0.
		 */
		private int _lastBackoffIndex;
		private int _lastBackoffTimeout;
		/**
		 * Most recent interval advice in milliseconds. It is the smallest delay restream waits
		 * before the next stream request and the starting reconnect value for message delivery.
		 */
		private int _lastInterval;
		/**
		 * Most recent reconnect advice. When it holds Retry, a failed stream reply that still
		 * carries responses is re-streamed instead of reconnecting.
		 */
		private NullableReconnect _lastReconnect = new NullableReconnect();
		/**
		 * Instance handlers receive per-operation args. The static DoubleAction fields for
		 * Request, Response and End are shared by every Client and are called with the client as
		 * their first argument.
		 */
		private SingleAction<BindCompleteArgs> _onBindComplete;
	/**
	 * Static: adding a handler here affects every Client instance in the process, not only the one
	 * the caller holds.
	 */
	private static DoubleAction<Client, ClientBindEndArgs> _onBindEnd;
		private SingleAction<BindFailureArgs> _onBindFailure;
		private static DoubleAction<Client,ClientBindRequestArgs> _onBindRequest;
		private static DoubleAction<Client,ClientBindResponseArgs> _onBindResponse;
		private SingleAction<BindSuccessArgs> _onBindSuccess;
		private SingleAction<ConnectCompleteArgs> _onConnectComplete;
		private static DoubleAction<Client,ClientConnectEndArgs> _onConnectEnd;
		private SingleAction<ConnectFailureArgs> _onConnectFailure;
		private static DoubleAction<Client,ClientConnectRequestArgs> _onConnectRequest;
		private static DoubleAction<Client,ClientConnectResponseArgs> _onConnectResponse;
		private SingleAction<ConnectSuccessArgs> _onConnectSuccess;
		private SingleAction<DisconnectCompleteArgs> _onDisconnectComplete;
		private static DoubleAction<Client,ClientDisconnectEndArgs> _onDisconnectEnd;
		private static DoubleAction<Client,ClientDisconnectRequestArgs> _onDisconnectRequest;
		private static DoubleAction<Client,ClientDisconnectResponseArgs> _onDisconnectResponse;
		private SingleAction<NotifyReceiveArgs> _onNotify;
		private SingleAction<NotifyCompleteArgs> _onNotifyComplete;
		private static DoubleAction<Client,ClientNotifyEndArgs> _onNotifyEnd;
		private SingleAction<NotifyFailureArgs> _onNotifyFailure;
		private static DoubleAction<Client,ClientNotifyRequestArgs> _onNotifyRequest;
		private static DoubleAction<Client,ClientNotifyResponseArgs> _onNotifyResponse;
		private SingleAction<NotifySuccessArgs> _onNotifySuccess;
		private SingleAction<PublishCompleteArgs> _onPublishComplete;
		private static DoubleAction<Client,ClientPublishEndArgs> _onPublishEnd;
		private SingleAction<PublishFailureArgs> _onPublishFailure;
		private static DoubleAction<Client,ClientPublishRequestArgs> _onPublishRequest;
		private static DoubleAction<Client,ClientPublishResponseArgs> _onPublishResponse;
		private SingleAction<PublishSuccessArgs> _onPublishSuccess;
		private SingleAction<ServerBindArgs> _onServerBind;
  /**
   * Unlike the other handlers, this one returns the receive callback for channels the server
   * subscribes the client to; processServerAction throws when the result is null.
   */
  private SingleFunction<ServerSubscribeArgs, SingleAction<SubscribeReceiveArgs>> _onServerSubscribe;
		private SingleAction<ServerUnbindArgs> _onServerUnbind;
		private SingleAction<ServerUnsubscribeArgs> _onServerUnsubscribe;
		private SingleAction<ServiceCompleteArgs> _onServiceComplete;
		private static DoubleAction<Client,ClientServiceEndArgs> _onServiceEnd;
		private SingleAction<ServiceFailureArgs> _onServiceFailure;
		private static DoubleAction<Client,ClientServiceRequestArgs> _onServiceRequest;
		private static DoubleAction<Client,ClientServiceResponseArgs> _onServiceResponse;
		private SingleAction<ServiceSuccessArgs> _onServiceSuccess;
		private SingleAction<StreamFailureArgs> _onStreamFailure;
		private SingleAction<SubscribeCompleteArgs> _onSubscribeComplete;
		private static DoubleAction<Client,ClientSubscribeEndArgs> _onSubscribeEnd;
		private SingleAction<SubscribeFailureArgs> _onSubscribeFailure;
		private static DoubleAction<Client,ClientSubscribeRequestArgs> _onSubscribeRequest;
		private static DoubleAction<Client,ClientSubscribeResponseArgs> _onSubscribeResponse;
		private SingleAction<SubscribeSuccessArgs> _onSubscribeSuccess;
		private SingleAction<UnbindCompleteArgs> _onUnbindComplete;
		private static DoubleAction<Client,ClientUnbindEndArgs> _onUnbindEnd;
		private SingleAction<UnbindFailureArgs> _onUnbindFailure;
		private static DoubleAction<Client,ClientUnbindRequestArgs> _onUnbindRequest;
		private static DoubleAction<Client,ClientUnbindResponseArgs> _onUnbindResponse;
		private SingleAction<UnbindSuccessArgs> _onUnbindSuccess;
		private SingleAction<UnsubscribeCompleteArgs> _onUnsubscribeComplete;
		private static DoubleAction<Client,ClientUnsubscribeEndArgs> _onUnsubscribeEnd;
		private SingleAction<UnsubscribeFailureArgs> _onUnsubscribeFailure;
		private static DoubleAction<Client,ClientUnsubscribeRequestArgs> _onUnsubscribeRequest;
		private static DoubleAction<Client,ClientUnsubscribeResponseArgs> _onUnsubscribeResponse;
		private SingleAction<UnsubscribeSuccessArgs> _onUnsubscribeSuccess;
    /**
     * Messages that arrived for a channel with no receivers, keyed by channel and kept in arrival
     * order.
     * _pendingReceives and _subscribedDynamicProperties are guarded by _subscribedOnReceivesLock.
     */
    private HashMap<String, ArrayList<Message>> _pendingReceives;
		/**
		 * False until activateStream runs processQueue(true). Requests queued before then wait,
		 * and disconnect and reconnect set it back to false.
		 */
		private boolean _queueActivated;
		/**
		 * Guards _requestQueue and _queueActivated; processQueue holds it while it sends each
		 * group.
		 */
		private Object _queueLock;
    /**
     * Maps each bound record key to the BindArgs that bound it, so an unbind can trim those args
     * before they are replayed on reconnect. Guarded by _reconnectCacheLock.
     */
    private HashMap<String, BindArgs> _rebindCache;
		/**
		 * BindArgs and SubscribeArgs, in the order they succeeded, that the next successful
		 * handshake replays; only args with auto rebind or auto resubscribe set are added.
		 */
		private ArrayList<Extensible> _reconnectCache;
		/**
		 * Guards _reconnectCache, _rebindCache and _resubscribeCache together, so the three stay
		 * consistent during unbind and unsubscribe trimming.
		 */
		private Object _reconnectCacheLock;
    /**
     * Pending requests grouped by the key "<timeout>|<0 or 1><url>". For example, timeout 5000,
     * synchronous and URL U give "5000|1U". Each group is sent as one batch.
     */
    private HashMap<String, ArrayList<ClientRequest>> _requestQueue;
		/**
		 * HTTP transfer for every request except stream requests; disconnect shuts it down.
		 */
		private MessageTransfer _requestTransfer;
		/**
		 * Static, so all Client instances share it. It maps a raw URL to the URL with query
		 * parameters added, and it is only read or written in High concurrency mode.
		 */
		private static HashMap<String, String> _requestUrlCache;
		private static Object _requestUrlCacheLock;
		/**
		 * The successful handshake reply, kept so activateStream can raise success events later
		 * and so a WebSocket stream failure can copy its dynamic properties.
		 */
		private ClientResponseArgs _responseArgs;
		/**
		 * Maps a subscribe key (see getSubscribeKey) to the SubscribeArgs that subscribed that
		 * channel and tag, so an unsubscribe can trim those args before a reconnect.
		 */
		private HashMap<String, SubscribeArgs> _resubscribeCache;
		/**
		 * Milliseconds taken from the handshake reply, or 25000 when the reply has none; it is
		 * added to the request timeout for stream requests.
		 */
		private int _serverTimeout;
		private Guid _sessionId;
		/**
		 * Key under which sendMany stores the ClientSendState on the transfer args; sendCallback
		 * reads it back to find the batch's requests.
		 */
		private static String _stateKey;
		private Object _stateLock;
		/**
		 * Transfer used for /meta/connect stream requests: the HTTP transfer under long polling or
		 * the socket transfer after tryWebSocket.
		 */
		private MessageTransfer _streamRequestTransfer;
		/**
		 * Stream URL after wildcard replacement in initialize; stream() and tryWebSocket build
		 * their URLs from it.
		 */
		private String _streamRequestUrl;
		/**
		 * Subscribed channel names per tag. A channel appears at most once in a tag's list, and a
		 * tag with an emptied list is removed.
		 */
		private HashMap<String, ArrayList<String>> _subscribedChannels;
		private Object _subscribedChannelsLock;
		/**
		 * Dynamic properties keyed by subscribe key; receiveMessage attaches them to each delivery
		 * for that channel and tag.
		 */
		private HashMap<String, HashMap<String, Object>> _subscribedDynamicProperties;
		/**
		 * Subscription receivers as tag, then channel, then callback; a second subscribe to the
		 * same channel and tag replaces the earlier callback.
		 */
		private HashMap<String, HashMap<String, SingleAction<SubscribeReceiveArgs>>> _subscribedOnReceives;
		/**
		 * Guards _subscribedOnReceives, _subscribedDynamicProperties and _pendingReceives, so
		 * registering a receiver and storing an unmatched message cannot interleave.
		 */
		private Object _subscribedOnReceivesLock;
		/**
		 * Transports offered in the handshake, in order of preference. Negotiation picks the
		 * lowest index the server also lists.
		 */
		private ConnectionType[] _supportedConnectionTypes;
		/**
		 * Client-wide default for synchronous sends, used by checkSynchronous when the call's own
		 * args leave it unset; initialize sets it to false.
		 */
		private NullableBoolean _synchronous = new NullableBoolean();
		/**
		 * Nesting depth of raised callbacks per thread id, maintained by preRaise and postRaise
		 * and read by inCallback.
		 */
		private IntegerMap _threadCounters;
		private Object _threadCountersLock;
		/**
		 * Added as the "token" query parameter to every URL that processRequestUrl builds.
		 */
		private String _token;
		/**
		 * Set when a socket opens and cleared on disconnect. While true, a socket open failure
		 * retries the socket instead of falling back to long polling.
		 */
		private boolean _webSocketOpened;

		
		/**
		 * Runs once per class load, before any Client exists, so the request keys and the shared
		 * URL cache are ready for every instance.
		 */
		static
		{
			_bayeuxMinimumVersion = "1.0";
			_argsKey = "fm.args";
			_stateKey = "fm.state";
			_requestUrlCache = new HashMap<String,String>();
			_requestUrlCacheLock = new Object();
		}

		/**
		 * Starts normal operation after a handshake, or after a socket open succeeds. It raises
		 * connect success, complete and end, in that order, then activates the queue and issues
		 * the first stream request.
		 */
		private void activateStream(ConnectArgs connectArgs, ClientResponseArgs responseArgs) throws Exception
		{
			// Success and complete read the stored connect and response args; only the end event
			// below uses the parameters.
			raiseConnectSuccess(_connectArgs, _responseArgs);
			raiseConnectComplete(_connectArgs, _responseArgs);
			
			// The end event reuses the exception and response from the handshake reply through
			// raiseCompleteEvent.
			ClientConnectEndArgs args = new ClientConnectEndArgs();
			args.setMethodArgs(connectArgs);
			raiseCompleteEvent(_onConnectEnd, args, "OnConnectEnd", responseArgs);
			
			// Activating here flushes every request queued while connecting, including the rebinds
			// and resubscribes that performConnectCallback replayed into the queue.
			processQueue(true);
			// The first stream request acknowledges nothing, because no stream reply has delivered
			// messages yet.
			stream(_connectArgs, false);
		}

		/**
		 * Keyed by record key, so binding a key that is already bound replaces the stored record
		 * instead of adding a second one.
		 */
		private void addBoundRecords(Record[] records)
		{
			synchronized (_boundRecordsLock)
			{
				for (Record record : records)
				{
					// A null records array would throw here; bind replies and server bind actions
					// are the callers.
					HashMapExtensions.getItem(_boundRecords).put(record.getKey(), record);
				}
			}
		}

		/**
		 * Each add method chains the handler onto the field with Delegate.combine and reassigns it
		 * without a lock; the matching remove method unchains it with Delegate.remove.
		 */
		public void addOnBindComplete(SingleAction<BindCompleteArgs> value)
		{
			_onBindComplete = (SingleAction<BindCompleteArgs>)Delegate.combine(_onBindComplete, value);
		}

		/**
		 * Static add methods change the shared handler for all clients; a handler added twice is
		 * chained twice as far as this code shows.
		 */
		public static void addOnBindEnd(DoubleAction<Client,ClientBindEndArgs> value)
		{
			_onBindEnd = (DoubleAction<Client,ClientBindEndArgs>)Delegate.combine(_onBindEnd, value);
		}

		public void addOnBindFailure(SingleAction<BindFailureArgs> value)
		{
			_onBindFailure = (SingleAction<BindFailureArgs>)Delegate.combine(_onBindFailure, value);
		}

		public static void addOnBindRequest(DoubleAction<Client,ClientBindRequestArgs> value)
		{
			_onBindRequest = (DoubleAction<Client,ClientBindRequestArgs>)Delegate.combine(_onBindRequest, value);
		}

		public static void addOnBindResponse(DoubleAction<Client,ClientBindResponseArgs> value)
		{
			_onBindResponse = (DoubleAction<Client,ClientBindResponseArgs>)Delegate.combine(_onBindResponse, value);
		}

		public void addOnBindSuccess(SingleAction<BindSuccessArgs> value)
		{
			_onBindSuccess = (SingleAction<BindSuccessArgs>)Delegate.combine(_onBindSuccess, value);
		}

		public void addOnConnectComplete(SingleAction<ConnectCompleteArgs> value)
		{
			_onConnectComplete = (SingleAction<ConnectCompleteArgs>)Delegate.combine(_onConnectComplete, value);
		}

		public static void addOnConnectEnd(DoubleAction<Client,ClientConnectEndArgs> value)
		{
			_onConnectEnd = (DoubleAction<Client,ClientConnectEndArgs>)Delegate.combine(_onConnectEnd, value);
		}

		public void addOnConnectFailure(SingleAction<ConnectFailureArgs> value)
		{
			_onConnectFailure = (SingleAction<ConnectFailureArgs>)Delegate.combine(_onConnectFailure, value);
		}

		public static void addOnConnectRequest(DoubleAction<Client,ClientConnectRequestArgs> value)
		{
			_onConnectRequest = (DoubleAction<Client,ClientConnectRequestArgs>)Delegate.combine(_onConnectRequest, value);
		}

		public static void addOnConnectResponse(DoubleAction<Client,ClientConnectResponseArgs> value)
		{
			_onConnectResponse = (DoubleAction<Client,ClientConnectResponseArgs>)Delegate.combine(_onConnectResponse, value);
		}

		public void addOnConnectSuccess(SingleAction<ConnectSuccessArgs> value)
		{
			_onConnectSuccess = (SingleAction<ConnectSuccessArgs>)Delegate.combine(_onConnectSuccess, value);
		}

		public void addOnDisconnectComplete(SingleAction<DisconnectCompleteArgs> value)
		{
			_onDisconnectComplete = (SingleAction<DisconnectCompleteArgs>)Delegate.combine(_onDisconnectComplete, value);
		}

		public static void addOnDisconnectEnd(DoubleAction<Client,ClientDisconnectEndArgs> value)
		{
			_onDisconnectEnd = (DoubleAction<Client,ClientDisconnectEndArgs>)Delegate.combine(_onDisconnectEnd, value);
		}

		public static void addOnDisconnectRequest(DoubleAction<Client,ClientDisconnectRequestArgs> value)
		{
			_onDisconnectRequest = (DoubleAction<Client,ClientDisconnectRequestArgs>)Delegate.combine(_onDisconnectRequest, value);
		}

		public static void addOnDisconnectResponse(DoubleAction<Client,ClientDisconnectResponseArgs> value)
		{
			_onDisconnectResponse = (DoubleAction<Client,ClientDisconnectResponseArgs>)Delegate.combine(_onDisconnectResponse, value);
		}

		public void addOnNotify(SingleAction<NotifyReceiveArgs> value)
		{
			_onNotify = (SingleAction<NotifyReceiveArgs>)Delegate.combine(_onNotify, value);
		}

		public void addOnNotifyComplete(SingleAction<NotifyCompleteArgs> value)
		{
			_onNotifyComplete = (SingleAction<NotifyCompleteArgs>)Delegate.combine(_onNotifyComplete, value);
		}

		public static void addOnNotifyEnd(DoubleAction<Client,ClientNotifyEndArgs> value)
		{
			_onNotifyEnd = (DoubleAction<Client,ClientNotifyEndArgs>)Delegate.combine(_onNotifyEnd, value);
		}

		public void addOnNotifyFailure(SingleAction<NotifyFailureArgs> value)
		{
			_onNotifyFailure = (SingleAction<NotifyFailureArgs>)Delegate.combine(_onNotifyFailure, value);
		}

		public static void addOnNotifyRequest(DoubleAction<Client,ClientNotifyRequestArgs> value)
		{
			_onNotifyRequest = (DoubleAction<Client,ClientNotifyRequestArgs>)Delegate.combine(_onNotifyRequest, value);
		}

		public static void addOnNotifyResponse(DoubleAction<Client,ClientNotifyResponseArgs> value)
		{
			_onNotifyResponse = (DoubleAction<Client,ClientNotifyResponseArgs>)Delegate.combine(_onNotifyResponse, value);
		}

		public void addOnNotifySuccess(SingleAction<NotifySuccessArgs> value)
		{
			_onNotifySuccess = (SingleAction<NotifySuccessArgs>)Delegate.combine(_onNotifySuccess, value);
		}

		public void addOnPublishComplete(SingleAction<PublishCompleteArgs> value)
		{
			_onPublishComplete = (SingleAction<PublishCompleteArgs>)Delegate.combine(_onPublishComplete, value);
		}

		public static void addOnPublishEnd(DoubleAction<Client,ClientPublishEndArgs> value)
		{
			_onPublishEnd = (DoubleAction<Client,ClientPublishEndArgs>)Delegate.combine(_onPublishEnd, value);
		}

		public void addOnPublishFailure(SingleAction<PublishFailureArgs> value)
		{
			_onPublishFailure = (SingleAction<PublishFailureArgs>)Delegate.combine(_onPublishFailure, value);
		}

		public static void addOnPublishRequest(DoubleAction<Client,ClientPublishRequestArgs> value)
		{
			_onPublishRequest = (DoubleAction<Client,ClientPublishRequestArgs>)Delegate.combine(_onPublishRequest, value);
		}

		public static void addOnPublishResponse(DoubleAction<Client,ClientPublishResponseArgs> value)
		{
			_onPublishResponse = (DoubleAction<Client,ClientPublishResponseArgs>)Delegate.combine(_onPublishResponse, value);
		}

		public void addOnPublishSuccess(SingleAction<PublishSuccessArgs> value)
		{
			_onPublishSuccess = (SingleAction<PublishSuccessArgs>)Delegate.combine(_onPublishSuccess, value);
		}

		public void addOnServerBind(SingleAction<ServerBindArgs> value)
		{
			_onServerBind = (SingleAction<ServerBindArgs>)Delegate.combine(_onServerBind, value);
		}

		/**
		 * The combined function's single return value becomes the receive callback in
		 * processServerAction; which chained result wins is decided by Delegate.
		 */
		public void addOnServerSubscribe(SingleFunction<ServerSubscribeArgs,SingleAction<SubscribeReceiveArgs>> value)
		{
			_onServerSubscribe = (SingleFunction<ServerSubscribeArgs,SingleAction<SubscribeReceiveArgs>>)Delegate.combine(_onServerSubscribe, value);
		}

		public void addOnServerUnbind(SingleAction<ServerUnbindArgs> value)
		{
			_onServerUnbind = (SingleAction<ServerUnbindArgs>)Delegate.combine(_onServerUnbind, value);
		}

		public void addOnServerUnsubscribe(SingleAction<ServerUnsubscribeArgs> value)
		{
			_onServerUnsubscribe = (SingleAction<ServerUnsubscribeArgs>)Delegate.combine(_onServerUnsubscribe, value);
		}

		public void addOnServiceComplete(SingleAction<ServiceCompleteArgs> value)
		{
			_onServiceComplete = (SingleAction<ServiceCompleteArgs>)Delegate.combine(_onServiceComplete, value);
		}

		public static void addOnServiceEnd(DoubleAction<Client,ClientServiceEndArgs> value)
		{
			_onServiceEnd = (DoubleAction<Client,ClientServiceEndArgs>)Delegate.combine(_onServiceEnd, value);
		}

		public void addOnServiceFailure(SingleAction<ServiceFailureArgs> value)
		{
			_onServiceFailure = (SingleAction<ServiceFailureArgs>)Delegate.combine(_onServiceFailure, value);
		}

		public static void addOnServiceRequest(DoubleAction<Client,ClientServiceRequestArgs> value)
		{
			_onServiceRequest = (DoubleAction<Client,ClientServiceRequestArgs>)Delegate.combine(_onServiceRequest, value);
		}

		public static void addOnServiceResponse(DoubleAction<Client,ClientServiceResponseArgs> value)
		{
			_onServiceResponse = (DoubleAction<Client,ClientServiceResponseArgs>)Delegate.combine(_onServiceResponse, value);
		}

		public void addOnServiceSuccess(SingleAction<ServiceSuccessArgs> value)
		{
			_onServiceSuccess = (SingleAction<ServiceSuccessArgs>)Delegate.combine(_onServiceSuccess, value);
		}

		public void addOnStreamFailure(SingleAction<StreamFailureArgs> value)
		{
			_onStreamFailure = (SingleAction<StreamFailureArgs>)Delegate.combine(_onStreamFailure, value);
		}

		public void addOnSubscribeComplete(SingleAction<SubscribeCompleteArgs> value)
		{
			_onSubscribeComplete = (SingleAction<SubscribeCompleteArgs>)Delegate.combine(_onSubscribeComplete, value);
		}

		public static void addOnSubscribeEnd(DoubleAction<Client,ClientSubscribeEndArgs> value)
		{
			_onSubscribeEnd = (DoubleAction<Client,ClientSubscribeEndArgs>)Delegate.combine(_onSubscribeEnd, value);
		}

		public void addOnSubscribeFailure(SingleAction<SubscribeFailureArgs> value)
		{
			_onSubscribeFailure = (SingleAction<SubscribeFailureArgs>)Delegate.combine(_onSubscribeFailure, value);
		}

		public static void addOnSubscribeRequest(DoubleAction<Client,ClientSubscribeRequestArgs> value)
		{
			_onSubscribeRequest = (DoubleAction<Client,ClientSubscribeRequestArgs>)Delegate.combine(_onSubscribeRequest, value);
		}

		public static void addOnSubscribeResponse(DoubleAction<Client,ClientSubscribeResponseArgs> value)
		{
			_onSubscribeResponse = (DoubleAction<Client,ClientSubscribeResponseArgs>)Delegate.combine(_onSubscribeResponse, value);
		}

		public void addOnSubscribeSuccess(SingleAction<SubscribeSuccessArgs> value)
		{
			_onSubscribeSuccess = (SingleAction<SubscribeSuccessArgs>)Delegate.combine(_onSubscribeSuccess, value);
		}

		public void addOnUnbindComplete(SingleAction<UnbindCompleteArgs> value)
		{
			_onUnbindComplete = (SingleAction<UnbindCompleteArgs>)Delegate.combine(_onUnbindComplete, value);
		}

		public static void addOnUnbindEnd(DoubleAction<Client,ClientUnbindEndArgs> value)
		{
			_onUnbindEnd = (DoubleAction<Client,ClientUnbindEndArgs>)Delegate.combine(_onUnbindEnd, value);
		}

		public void addOnUnbindFailure(SingleAction<UnbindFailureArgs> value)
		{
			_onUnbindFailure = (SingleAction<UnbindFailureArgs>)Delegate.combine(_onUnbindFailure, value);
		}

		public static void addOnUnbindRequest(DoubleAction<Client,ClientUnbindRequestArgs> value)
		{
			_onUnbindRequest = (DoubleAction<Client,ClientUnbindRequestArgs>)Delegate.combine(_onUnbindRequest, value);
		}

		public static void addOnUnbindResponse(DoubleAction<Client,ClientUnbindResponseArgs> value)
		{
			_onUnbindResponse = (DoubleAction<Client,ClientUnbindResponseArgs>)Delegate.combine(_onUnbindResponse, value);
		}

		public void addOnUnbindSuccess(SingleAction<UnbindSuccessArgs> value)
		{
			_onUnbindSuccess = (SingleAction<UnbindSuccessArgs>)Delegate.combine(_onUnbindSuccess, value);
		}

		public void addOnUnsubscribeComplete(SingleAction<UnsubscribeCompleteArgs> value)
		{
			_onUnsubscribeComplete = (SingleAction<UnsubscribeCompleteArgs>)Delegate.combine(_onUnsubscribeComplete, value);
		}

		public static void addOnUnsubscribeEnd(DoubleAction<Client,ClientUnsubscribeEndArgs> value)
		{
			_onUnsubscribeEnd = (DoubleAction<Client,ClientUnsubscribeEndArgs>)Delegate.combine(_onUnsubscribeEnd, value);
		}

		public void addOnUnsubscribeFailure(SingleAction<UnsubscribeFailureArgs> value)
		{
			_onUnsubscribeFailure = (SingleAction<UnsubscribeFailureArgs>)Delegate.combine(_onUnsubscribeFailure, value);
		}

		public static void addOnUnsubscribeRequest(DoubleAction<Client,ClientUnsubscribeRequestArgs> value)
		{
			_onUnsubscribeRequest = (DoubleAction<Client,ClientUnsubscribeRequestArgs>)Delegate.combine(_onUnsubscribeRequest, value);
		}

		public static void addOnUnsubscribeResponse(DoubleAction<Client,ClientUnsubscribeResponseArgs> value)
		{
			_onUnsubscribeResponse = (DoubleAction<Client,ClientUnsubscribeResponseArgs>)Delegate.combine(_onUnsubscribeResponse, value);
		}

		public void addOnUnsubscribeSuccess(SingleAction<UnsubscribeSuccessArgs> value)
		{
			_onUnsubscribeSuccess = (SingleAction<UnsubscribeSuccessArgs>)Delegate.combine(_onUnsubscribeSuccess, value);
		}

		/**
		 * Records channels as subscribed under a tag. The tag's list is created on first use, and
		 * channels already listed are skipped, so ["/a"] plus ["/a", "/b"] gives ["/a", "/b"].
		 */
		private void addSubscribedChannels(String tag, String[] channels)
		{
			synchronized (_subscribedChannelsLock)
			{
				ArrayList<String> list = null;
				// Holder lets tryGetValue hand back the found list through an out-style parameter;
				// the boolean says whether the tag was present.
				Holder<ArrayList<String>> listHolder = new Holder(list);
				boolean hasList = HashMapExtensions.tryGetValue(_subscribedChannels, tag, listHolder);
				list = listHolder.getValue();
				
				// A tag seen for the first time gets a new list stored in the map before channels
				// are appended to it.
				if (!hasList)
				{
					list = new ArrayList<String>();
					HashMapExtensions.getItem(_subscribedChannels).put(tag, list);
				}
				
				// The contains check keeps each channel at most once per tag, whether the call
				// comes from a subscribe reply or a server action.
				for (String channel : channels)
				{
					if (!list.contains(channel))
					{
						list.add(channel);
					}
				}
			}
		}

		/**
		 * Registers one receiver for each channel under the tag and stores the dynamic properties
		 * under the channel's subscribe key. It then delivers any messages that were held while
		 * the channel had no receiver, and returns the reconnect value those deliveries produced.
		 */
		private int addSubscribedOnReceive(String tag, String[] channels, SingleAction<SubscribeReceiveArgs> onReceive, HashMap<String,Object> dynamicProperties, int reconnectAfter) throws Exception
		{
			synchronized (_subscribedOnReceivesLock)
			{
				HashMap<String, SingleAction<SubscribeReceiveArgs>> dictionary = null;
				Holder<HashMap<String, SingleAction<SubscribeReceiveArgs>>> dictionaryHolder = new Holder(dictionary);
				boolean hasDictionary = HashMapExtensions.tryGetValue(_subscribedOnReceives, tag, dictionaryHolder);
				dictionary = dictionaryHolder.getValue();
				
				// The tag's channel-to-callback map is created on first use, as in
				// addSubscribedChannels.
				if (!hasDictionary)
				{
					dictionary = new HashMap<String, SingleAction<SubscribeReceiveArgs>>();
					HashMapExtensions.getItem(_subscribedOnReceives).put(tag, dictionary);
				}
				
				// put overwrites, so re-subscribing a channel under the same tag replaces its
				// callback and properties instead of adding a second receiver.
				for (String channel : channels)
				{
					HashMapExtensions.getItem(dictionary).put(channel, onReceive);
					HashMapExtensions.getItem(_subscribedDynamicProperties).put(getSubscribeKey(channel, tag), dynamicProperties);
				}
				
				// processPendingReceives locks the same monitor again; Java monitors are
				// reentrant, so this nested lock does not block.
				reconnectAfter = processPendingReceives(channels, reconnectAfter);
			}
			
			return reconnectAfter;
		}

	/**
	 * Adds a request to the group matching its timeout, sync flag and URL; nothing is sent until
	 * processQueue runs with the queue active.
	 */
	private void addToQueue(ClientRequest request, String requestUrl, boolean synchronous, int requestTimeout) {
		// A null URL means the client's base request URL, so calls without their own URL share a
		// group.
		requestUrl = requestUrl != null ? requestUrl : super.getRequestUrl();
		// For example, timeout 0, asynchronous and URL U give "0|0U". The timeout text is an
		// integer and has no "|", so processQueue can split on the first "|".
		String key = StringExtensions.format("{0}|{1}{2}", IntegerExtensions.toString(requestTimeout),
				synchronous ? "1" : "0", requestUrl);
		synchronized (_queueLock) {
			// A new group list is made on first use; ArrayList keeps the requests in the order
			// they were queued.
			if (!_requestQueue.containsKey(key)) {
				HashMapExtensions.getItem(_requestQueue).put(key, new ArrayList<ClientRequest>());
			}
			// The list is reached through HashMapExtensions.getItem, the same accessor the rest of
			// the class uses for map access.
			HashMapExtensions.getItem(_requestQueue).get(key).add(request);
		}
	}

	/**
	 * Binds the given records. Every record needs a key and a value.
	 */
	public Client bind(BindArgs bindArgs) throws Exception {
		// Validation happens before any event is raised. A null array and an empty array both fail
		// with the same message.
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
			// An empty records array also reaches this throw, despite the message wording.
			throw new Exception("records cannot be null.");
		}
		// Only after every record passed does the request event run; the event may still cancel
		// the bind.
		performBind(bindArgs);
		return this;
	}

	/**
	 * Precedence is the call's own value, then the client default, then false. For example, a call
	 * with no value on a client set to true is sent synchronously.
	 */
	boolean checkSynchronous(fm.NullableBoolean methodArgsSynchronous) {
		if (methodArgsSynchronous.getHasValue()) {
			return methodArgsSynchronous.getValue();
		} else if (getSynchronous().getHasValue()) {
			return getSynchronous().getValue();
		} else {
			return false;
		}
	}

	/**
	 * Callers also hold _stateLock, so the lock order here is state, then bound records.
	 */
	private void clearBoundRecords() {
		synchronized (_boundRecordsLock) {
			_boundRecords.clear();
		}
	}

	/**
	 * Clears channel lists and custom receivers only. The subscribed receivers, dynamic properties
	 * and pending messages maps keep their entries.
	 */
	private void clearSubscribedChannels() {
		synchronized (_subscribedChannelsLock) {
			_subscribedChannels.clear();
		}
		// Taken after _subscribedChannelsLock is released, so the two locks are never held
		// together here.
		synchronized (_customOnReceivesLock) {
			_customOnReceives.clear();
		}
	}

	/**
	 * Uses one URL for both normal and stream requests.
	 */
	public Client(String requestUrl) throws Exception {
		this(requestUrl, requestUrl);
	}

	/**
	 * Every lock and collection is created before initialize runs, because initialize calls
	 * setters and creates the HTTP transfer that later methods rely on.
	 */
	public Client(String requestUrl, String streamRequestUrl) throws Exception {
		// The base class keeps the normal request URL; processRequestUrl reads it back when a call
		// gives no URL of its own.
		super(requestUrl);
		_counter = 0;
		_lastBackoffTimeout = 0;
		// -1 so the first connect retry asks the backoff function for index 0.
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
		// Empty until performConnect fills it, so negotiation never reads a stale list from an
		// earlier client state.
		_supportedConnectionTypes = new ConnectionType[0];
		_connectionType = ConnectionType.LongPolling;
		_batchCounter = 0;
		_batchCounterLock = new Object();
		_webSocketOpened = false;
		_counterLock = new Object();
		// Throws when the stream URL is null, so construction fails before any request can be
		// made.
		initialize(streamRequestUrl);
	}

	/**
	 * Uses default ConnectArgs: no retry backoff, no last ids and whatever retry mode ConnectArgs
	 * defaults to.
	 */
	public Client connect() throws Exception {
		return connect(new ConnectArgs());
	}

	public Client connect(ConnectArgs connectArgs) throws Exception {
		performConnect(connectArgs);
		return this;
	}

	/**
	 * The disconnect is queued like other requests, so while a batch is open it waits until
	 * endBatch.
	 */
	public Client disconnect(DisconnectArgs disconnectArgs) throws Exception {
		performDisconnect(disconnectArgs);
		return this;
	}

	public Client disconnect() throws Exception {
		return disconnect(new DisconnectArgs());
	}

	/**
	 * Fallback path used when WebSocket was not negotiated, failed to start, or failed to open
	 * before any socket had opened.
	 */
	private void doLongPolling() throws Exception {
		_connectionType = ConnectionType.LongPolling;
		// A new HTTP transfer is used for stream requests; the connection type is set first so the
		// success event reports long polling.
		_streamRequestTransfer = MessageTransferFactory.getHttpMessageTransfer();
		activateStream(_connectArgs, _responseArgs);
	}

	/**
	 * Closes one level of startBatch nesting and sends the queue when the outermost batch ends.
	 */
	public Client endBatch() throws Exception {
		boolean processQueue = false;
		synchronized (_batchCounterLock) {
			_batchCounter--;
			// Clamped at zero, so an extra endBatch without a matching startBatch does not push
			// the depth negative and still triggers a send.
			if (_batchCounter <= 0) {
				_batchCounter = 0;
				processQueue = true;
			}
		}
		// processQueue runs outside _batchCounterLock; it takes that lock itself through inBatch.
		if (processQueue) {
			this.processQueue(false);
		}
		return this;
	}

	/**
	 * Builds a short default token from the current UTC tick count rendered as a decimal string.
	 */
	public static String generateToken() {
		String strTicks = LongExtensions.toString(DateExtensions.getTicks(DateExtensions.getUtcNow()));
		// The slice starts 12 characters before the end of the tick string, so the
		// fastest-changing low-order digits are not the start of the token.
		return StringExtensions.substring(strTicks, StringExtensions.getLength(strTicks) - 12, 8);
	}

	/**
	 * Gets a copy of the currently bound records, keyed by record key. Changing the
	 * returned map does not change the bound records.
	 */
	public HashMap<String, Record> getBoundRecords() throws Exception {
		// The result is a new map of duplicated records, so callers can change it without touching
		// client state.
		HashMap<String, Record> boundRecords = new HashMap<String, Record>();
		// Copying the whole map under the lock gives a snapshot that a bind reply arriving on
		// another thread cannot half-change.
		synchronized (_boundRecordsLock) {
			for (String key : HashMapExtensions.getKeys(_boundRecords)) {
				HashMapExtensions.getItem(boundRecords).put(key,
						HashMapExtensions.getItem(_boundRecords).get(key).duplicate());
			}
		}
		return boundRecords;
	}

	/**
	 * Prefers the channel echoed in the reply. It falls back to the call's channel when no reply
	 * exists, as after a send failure, or when the reply omits the channel.
	 */
	private static String getChannelForPublish(Message response, PublishArgs methodArgs) {
		if (response == null) {
			return methodArgs.__channel;
		} else if (response.getChannel() == null) {
			return methodArgs.__channel;
		} else {
			return response.getChannel();
		}
	}

	/**
	 * Same reply-first, args-second choice as for publish, applied to the service channel.
	 */
	private static String getChannelForService(Message response, ServiceArgs methodArgs) {
		if (response == null) {
			return methodArgs.__channel;
		} else if (response.getChannel() == null) {
			return methodArgs.__channel;
		} else {
			return response.getChannel();
		}
	}

	/**
	 * Reply channels win when present. A failure raised before any reply, from raiseSendException,
	 * therefore reports the channels that were requested.
	 */
	private static String[] getChannelsForSubscribe(Message response, SubscribeArgs methodArgs) {
		if (response == null) {
			return methodArgs.__channels;
		} else if (response.getChannels() == null) {
			return methodArgs.__channels;
		} else {
			return response.getChannels();
		}
	}

	/**
	 * Same fallback as getChannelsForSubscribe, for the unsubscribe failure and success args.
	 */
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
		// Validation comes first, before any lock; a null tag is treated as the empty default tag.
		if (channel == null) {
			throw new Exception("channel cannot be null.");
		}
		// The empty tag is the one setCustomOnReceive uses, so an untagged get finds an untagged
		// set.
		if (tag == null) {
			tag = StringExtensions.empty;
		}
		fm.SingleAction<fm.websync.SubscribeReceiveArgs> action = null;
		synchronized (_customOnReceivesLock) {
			HashMap<String, fm.SingleAction<fm.websync.SubscribeReceiveArgs>> channels = null;
			fm.Holder<HashMap<String, fm.SingleAction<fm.websync.SubscribeReceiveArgs>>> holder = new fm.Holder<HashMap<String, fm.SingleAction<fm.websync.SubscribeReceiveArgs>>>(
					channels);
			boolean hasOnReceive = HashMapExtensions.tryGetValue(_customOnReceives, tag, holder);
			channels = holder.getValue();
			// A known tag with an unknown channel leaves the holder's null in place, so the method
			// returns null.
			if (hasOnReceive) {
				fm.Holder<fm.SingleAction<fm.websync.SubscribeReceiveArgs>> actionHolder = new fm.Holder<fm.SingleAction<fm.websync.SubscribeReceiveArgs>>(
						action);
				HashMapExtensions.tryGetValue(channels, channel, actionHolder);
				action = actionHolder.getValue();
			}
		}
		// Returns null when no callback is registered for the tag and channel; it does not look at
		// subscription receivers.
		return action;
	}

	/**
	 * Bytes from the reply win when present; otherwise the bytes the call sent are reported.
	 */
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

	/**
	 * JSON from the reply wins when present; otherwise the JSON the notify call sent is reported
	 * to the handlers.
	 */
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

	/**
	 * Unlike the other getters, any non-null reply wins here even when its extensions are null;
	 * the call's extensions are used only when there is no reply.
	 */
	private static fm.websync.Extensions getExtensions(Message response, fm.websync.Extensible methodArgs) {
		if (response != null) {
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

	/**
	 * Reply records win when present; after a send failure, or when the reply has none, the
	 * records the call sent are reported.
	 */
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
		// For example, a 15000 ms request timeout and the default 25000 ms server timeout allow a
		// stream request 40000 ms.
		return super.getRequestTimeout() + getServerTimeout();
	}

	/**
	 * Gets the base stream request URL.
	 */
	public String getStreamRequestUrl() {
		return _streamRequestUrl;
	}

	/**
	 * Flattens every tag's list. A channel subscribed under two tags therefore appears twice in
	 * the result.
	 */
	public String[] getSubscribedChannels() {
		ArrayList<String> subscribedChannels = new ArrayList<String>();
		synchronized (_subscribedChannelsLock) {
			for (String tag : HashMapExtensions.getKeys(_subscribedChannels)) {
				ArrayListExtensions.addRange(subscribedChannels, HashMapExtensions.getItem(_subscribedChannels).get(tag));
			}
		}
		// A fresh array is returned, so callers cannot change the stored lists through it.
		return subscribedChannels.toArray(new String[0]);
	}

	/**
	 * Returns an empty array for a tag with no subscriptions, never null.
	 */
	public String[] getSubscribedChannels(String tag) {
		ArrayList<String> channels = null;
		synchronized (_subscribedChannelsLock) {
			fm.Holder<ArrayList<String>> holder = new fm.Holder<ArrayList<String>>(channels);
			HashMapExtensions.tryGetValue(_subscribedChannels, tag, holder);
			channels = holder.getValue();
		}
		// tryGetValue leaves the holder's null when the tag is absent; this line turns that into
		// an empty list.
		channels = channels != null ? channels : new ArrayList<String>();
		return channels.toArray(new String[0]);
	}

	/**
	 * Builds the map key for a channel and tag. The tag's length prefix keeps keys distinct: tag
	 * "ab" with channel "/c" gives "2|ab/c", while tag "a" with channel "b/c" gives "1|ab/c".
	 */
	private static String getSubscribeKey(String channel, String tag) {
		if (tag == null) {
			// A null tag gets the prefix "-1", which no real length produces, so it cannot collide
			// with a tag of any length.
			return StringExtensions.format("-1|{0}", channel);
		} else {
			// The tag's length is written first, so the tag can be split back from the channel
			// without a separator that the tag might itself contain.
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

	/**
	 * Gives an empty NullableDate when there is no reply, so every event args gets a timestamp
	 * object even after send failures.
	 */
	private static fm.NullableDate getTimestamp(Message response) {
		if (response != null) {
			return response.getTimestamp();
		} else {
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
		// The thread id is looked up once outside the lock; the counter lookup itself must happen
		// under _threadCountersLock.
		String threadId = getThreadId();
		boolean inCallback = false;
		synchronized (_threadCountersLock) {
			// A leftover entry of zero, which postRaise leaves outside Low concurrency mode,
			// counts as not being in a callback.
			inCallback = _threadCounters.containsKey(threadId)
					&& HashMapExtensions.getItem(_threadCounters).get(threadId) > 0;
		}
		return inCallback;
	}

	/**
	 * Validates and stores the stream URL, sets defaults and creates the HTTP transfer for normal
	 * requests; the constructor calls it last.
	 */
	private void initialize(String streamRequestUrl) throws Exception {
		if (streamRequestUrl == null) {
			throw new Exception("streamRequestUrl cannot be null.");
		} else {
			// Wildcards are replaced once here, so later stream requests and socket opens use the
			// resolved URL.
			setStreamRequestUrl(HttpTransfer.replaceWildcards(streamRequestUrl));
		}
		// Default of synchronous false, so checkSynchronous's final false branch is reached only
		// if a caller later sets a value-less NullableBoolean.
		setSynchronous(new fm.NullableBoolean(false));
		// A fresh token per client; setToken can replace it before the first request is built.
		setToken(generateToken());
		setInstanceId(Guid.newGuid());
		// Stream requests get their own transfer later, in doLongPolling or tryWebSocket.
		_requestTransfer = MessageTransferFactory.getHttpMessageTransfer();
	}

	/**
	 * Sends a notification. The data JSON must not be null or empty.
	 */
	public Client notify(NotifyArgs notifyArgs) throws Exception {
		// Null and empty JSON are both rejected, with the same message.
		if (StringExtensions.isNullOrEmpty(notifyArgs.getDataJson())) {
			throw new Exception("dataJson cannot be null.");
		}
		performNotify(notifyArgs);
		return this;
	}

	private void performBind(BindArgs bindArgs) throws Exception {
		// When unset, auto rebind is on for calls from normal code and off for calls made inside a
		// callback, so binds issued by event handlers are not replayed on reconnect.
		if (bindArgs.getAutoRebind().getHasValue() == false) {
			bindArgs.setAutoRebind(new NullableBoolean(!inCallback()));
		}
		ClientBindRequestArgs requestArgs = new ClientBindRequestArgs();
		requestArgs.setMethodArgs(bindArgs);
		// A request handler that sets Cancel stops the bind here; nothing is queued and no
		// response, complete or end event follows.
		if (raiseRequestEvent(_onBindRequest, requestArgs, "OnBindRequest")) {
			// Per-call setting first, then the client default; see checkSynchronous.
			boolean synchronous = checkSynchronous(bindArgs.getSynchronous());
			ClientRequest request = new ClientRequest();

			Client client = this;
			// Bind requests go on the "/meta/bind" meta channel.
			Message message = new Message("/meta/bind");
			// Validation is turned off on the outgoing message; bind's own checks above cover keys
			// and values.
			message.setValidate(false);
			message.setRecords(bindArgs.getRecords());
			message.setExtensions(bindArgs.getExtensions());
			request.setMessage(message);

			// The callback runs on whichever thread handles the reply: this thread for synchronous
			// sends, the transfer's thread otherwise.
			request.setCallback(new SingleAction<ClientResponseArgs>() {
				@Override
				public void invoke(ClientResponseArgs responseArgs) {
					try {
						client.performBindCallback(responseArgs);
					} catch (Exception e) {
						// A throw on a successful reply fails this bind instead.
						if (responseArgs.getException() == null) {
							responseArgs.setException(e);
							// The second attempt goes through the failure branch. If it throws
							// too, the error is dropped; if the reply had already failed, nothing
							// more is raised.
							try {
								client.performBindCallback(responseArgs);
							} catch (Exception ignored) {
							}
						}
					}
				}
			});
			// performBindCallback reads the args back under the same key, since the reply carries
			// only the records.
			request.setDynamicValue(_argsKey, bindArgs);
			// A missing timeout becomes 0, which sendMany replaces with the client's default
			// request timeout.
			addToQueue(request, bindArgs.getRequestUrl(), synchronous,
					bindArgs.getRequestTimeout().getHasValue() ? bindArgs.getRequestTimeout().getValue() : 0);
			// Sends at once if the queue is active and no batch is open; otherwise the request
			// waits in its group.
			processQueue(false);
		}
	}

	private void performBindCallback(ClientResponseArgs responseArgs) throws Exception {
		// Reads back the args stored by performBind; the cast holds because only bind requests use
		// this callback.
		BindArgs bindArgs = (BindArgs)responseArgs.getDynamicValue(_argsKey);
		ClientBindResponseArgs responseEventArgs = new ClientBindResponseArgs();
		responseEventArgs.setMethodArgs(bindArgs);
		// The response event sees the raw reply and exception before any failure or success
		// handling.
		raiseResponseEvent(_onBindResponse, responseEventArgs, "OnBindResponse", responseArgs);
		// On failure the order is failure, complete, end, then an optional retry. The retry calls
		// bind again, which validates again and raises a new request event.
		if (responseArgs.getException() != null) {
			boolean autoRebind = raiseBindFailure(bindArgs, responseArgs, false);
			raiseBindComplete(bindArgs, responseArgs);
			ClientBindEndArgs bindEnd = new ClientBindEndArgs();
			bindEnd.setMethodArgs(bindArgs);
			raiseCompleteEvent(_onBindEnd, bindEnd, "OnBindEnd", responseArgs);
			// raiseBindFailure starts from false, so a retry happens only if the call's own
			// OnFailure handler sets Retry to true.
			if (autoRebind) {
				bindArgs.setIsRetry(true);
				bind(bindArgs);
			}
		} else {
			// Only binds with auto rebind on are cached, so rebinds made during a reconnect, which
			// are replayed from the cache, go back into it when they succeed.
			if (bindArgs.getAutoRebind().hasValue() && bindArgs.getAutoRebind().getValue()) {
				synchronized (_reconnectCacheLock) {
					// The args are added once per successful reply, and every record key in the
					// reply points back to them, so an unbind can find and trim them.
					_reconnectCache.add(bindArgs);
					for (Record record : responseArgs.getResponse().getRecords()) {
						HashMapExtensions.getItem(_rebindCache).put(record.getKey(), bindArgs);
					}
				}
			}
			// The local bound-record map is updated before success handlers run, so
			// getBoundRecords inside a handler already shows the new records.
			addBoundRecords(responseArgs.getResponse().getRecords());
			raiseBindSuccess(bindArgs, responseArgs);
			raiseBindComplete(bindArgs, responseArgs);
			ClientBindEndArgs bindEnd = new ClientBindEndArgs();
			bindEnd.setMethodArgs(bindArgs);
			raiseCompleteEvent(_onBindEnd, bindEnd, "OnBindEnd", responseArgs);
		}
	}

	private void performConnect(ConnectArgs connectArgs) throws Exception
	{
		// Signal "connect request" extension point.
		ClientConnectRequestArgs requestArgs = new ClientConnectRequestArgs();
		requestArgs.setMethodArgs(connectArgs);
		// A cancelled connect leaves the state flags untouched and raises nothing further.
		if (raiseRequestEvent(_onConnectRequest, requestArgs, "OnConnectRequest")) {
			// The connecting and connected checks and the setting of connecting happen under one
			// lock, so two concurrent connect calls cannot both get past this point.
			synchronized (_stateLock) {
				// Are we already connected?
				if (getIsConnecting() || getIsConnected()) {
					// Connecting is reported ahead of connected when both flags are set.
					String error = getIsConnecting() ? "Already connecting." : "Already connected.";

					// Simulate failed response and cancel.
					ClientResponseArgs responseArgs = new ClientResponseArgs();
					// The refused connect produces a reply-shaped args object, so handlers see the
					// same shape as a server rejection.
					responseArgs.setDynamicProperties(connectArgs.getDynamicProperties());
					Message message = new Message("/meta/handshake");
					message.setExtensions(connectArgs.getExtensions());
					message.setTimestamp(new NullableDate(DateExtensions.getUtcNow()));
					message.setSuccessful(false);
					message.setError(error);
					responseArgs.setResponse(message);
					responseArgs.setException(new Exception(error));
					ClientConnectResponseArgs connectResponseArgs = new ClientConnectResponseArgs();
					connectResponseArgs.setMethodArgs(connectArgs);
					raiseResponseEvent(_onConnectResponse, connectResponseArgs, "OnConnectResponse", responseArgs);
					// Retry is passed as false and the handler's answer is ignored, so a refused
					// duplicate connect is never retried.
					raiseConnectFailure(connectArgs, responseArgs, false);
					raiseConnectComplete(connectArgs, responseArgs);
					ClientConnectEndArgs endArgs = new ClientConnectEndArgs();
					endArgs.setMethodArgs(connectArgs);
					raiseCompleteEvent(_onConnectEnd, endArgs, "OnConnectEnd", responseArgs);
					// Returns without sending, and the flags still describe the connect already
					// under way.
					return;
				}

				// Flag as connecting.
				setIsConnecting(true);
			}

			// Store the connection args.
			_connectArgs = connectArgs;

			// Build the list of supported connection types.
			ArrayList<ConnectionType> list = new ArrayList<ConnectionType>();
			// The list order is the preference order. With web sockets disabled the offer is just
			// long polling.
			if (!getDisableWebSockets()) {
				list.add(ConnectionType.WebSocket);
			}
			// Long polling is always offered, so a server that supports nothing else can still be
			// matched.
			list.add(ConnectionType.LongPolling);
			// Saved so that performConnectCallback negotiates against exactly the list that was
			// offered.
			_supportedConnectionTypes = list.toArray(new ConnectionType[0]);

			// Send the "connect" request.
			boolean synchronous = checkSynchronous(connectArgs.getSynchronous());
			// The handshake gets its own request, not a queued one, because the queue is not
			// active until the handshake succeeds.
			ClientRequest request = new ClientRequest();
			Message handshake = new Message("/meta/handshake");
			handshake.setVersion(Client._bayeuxVersion);
			handshake.setMinimumVersion(Client._bayeuxMinimumVersion);
			// Carries the preference-ordered transport list built above.
			handshake.setSupportedConnectionTypes(_supportedConnectionTypes);
			handshake.setExtensions(connectArgs.getExtensions());
			request.setMessage(handshake);
			final Client client = this;
			request.setCallback(new SingleAction<ClientResponseArgs>() {
				@Override
				public void invoke(ClientResponseArgs responseArgs) {
					try {
						// A throw after connecting has been cleared, as in the success path, is
						// swallowed without a second call.
						client.performConnectCallback(responseArgs);
					}
					catch (Exception ex) {
						// A throw while still connecting fails this connect, so it is not left
						// connecting.
						if (client.getIsConnecting()) {
							responseArgs.setException(ex);
							try {
								client.performConnectCallback(responseArgs);
							}
							catch (Exception ignored) {
							}
						}
					}
				}
			});
			// The last ids are sent only when both are present, which is the case after reconnect
			// filled them from the previous session.
			if (connectArgs.getLastClientId().getHasValue() && connectArgs.getLastSessionId().getHasValue()) {
				request.getMessage().setLastClientId(connectArgs.getLastClientId());
				request.getMessage().setLastSessionId(connectArgs.getLastSessionId());
			}
			request.setDynamicValue(Client._argsKey, connectArgs);
			// Sent directly with send instead of addToQueue, because the inactive queue would
			// otherwise hold the handshake forever.
			send(request, connectArgs.getRequestUrl(), synchronous, connectArgs.getRequestTimeout().getHasValue() ? connectArgs.getRequestTimeout().getValue() : 0);
		}
	}

	private void performConnectCallback(ClientResponseArgs responseArgs) throws Exception
	{
		// Reads back the args stored with the handshake request; reconnect and retries reuse the
		// same object.
		ConnectArgs connectArgs = (ConnectArgs)responseArgs.getDynamicValue(_argsKey);
		ClientConnectResponseArgs args = new ClientConnectResponseArgs();
		args.setMethodArgs(connectArgs);
		raiseResponseEvent(_onConnectResponse, args, "OnConnectResponse", responseArgs);

		// Did the connect succeed?
		if (responseArgs.getException() == null) {
			// Save the client id and (optionally) the session id.
			this.setClientId(responseArgs.getResponse().getClientId().getValue());
			// The session id is optional in the reply; without it the previous session id stays in
			// place.
			NullableGuid sessionId = responseArgs.getResponse().getSessionId();
			if (sessionId.getHasValue()) {
				this.setSessionId(sessionId.getValue());
			}

			// Save the server timeout, if present, otherwise default the timeout.
			NullableInteger serverTimeout = responseArgs.getResponse().getServerTimeout();
			// Server timeout lengthens every stream request; see getStreamRequestTimeout.
			if (serverTimeout.getHasValue()) {
				this.setServerTimeout(serverTimeout.getValue());
			}
			else {
				// Default of 25000 ms when the reply gives no server timeout.
				this.setServerTimeout(25000);
			}

			// Negotiate the connection type.
			int index = Integer.MAX_VALUE;
			// Picks the lowest index in our list among the types the server lists. With
			// [WebSocket, LongPolling] offered and a server reply of [LongPolling, WebSocket],
			// index 0 wins and WebSocket is used. If the server lists only LongPolling, index 1
			// wins.
			for (ConnectionType connType : responseArgs.getResponse().getSupportedConnectionTypes()) {
				for (int i = 0; i < ArrayExtensions.getLength(_supportedConnectionTypes); i++) {
					if (_supportedConnectionTypes[i] == connType) {
						if (i < index) {
							index = i;
						}
						// A type appears once in our list, so the inner search stops at its first
						// match.
						break;
					}
				}
			}
			// With no common type, index stays at Integer.MAX_VALUE, fails this range check and
			// the reply is turned into a failure.
			if (index >= 0 && index <= ArrayExtensions.getLength(_supportedConnectionTypes)) {
				_connectionType = _supportedConnectionTypes[index];
			}
			else {
				// From here on the success reply is handled like a failed connect: connecting is
				// cleared and retry rules apply.
				responseArgs.setException(new Exception("Could not negotiate a connection type with the server."));
			}
		}

		// Initiate polling.
		if (responseArgs.getException() == null) {
			// Reset the backoff.
			_lastBackoffIndex = -1;
			// The next failure after a success starts the backoff sequence again at index 0.
			_lastBackoffTimeout = 0;

			// Rebind/resubscribe to all the previous bound/subscribed records/channels.
			ArrayList<Extensible> list = new ArrayList<Extensible>();
			synchronized (_reconnectCacheLock) {
				// The cache is copied and cleared under the lock before replaying. The replayed
				// binds and subscribes re-add themselves on success, so the loop must not read the
				// live list.
				ArrayListExtensions.addRange(list, _reconnectCache);
				_reconnectCache.clear();
				_rebindCache.clear();
				_resubscribeCache.clear();
			}
			// Replayed calls land in the queue, which is still inactive, and go out only when
			// activateStream flushes it.
			for (Extensible extensible : list) {
				BindArgs bindArgs = (BindArgs)Global.tryCast(extensible, BindArgs.class);
				if (bindArgs != null) {
					// IsRetry false and IsRebind true let handlers tell a reconnect replay from a
					// user call or a failure retry.
					bindArgs.setIsRetry(false);
					bindArgs.setIsRebind(true);
					this.bind(bindArgs);
				}
				else {
					SubscribeArgs subscribeArgs = (SubscribeArgs)Global.tryCast(extensible, SubscribeArgs.class);
					if (subscribeArgs != null) {
						subscribeArgs.setIsRetry(false);
						// Replay uses the same SubscribeArgs object, so the receive callback and
						// tag from the original subscribe carry over.
						subscribeArgs.setIsResubscribe(true);
						this.subscribe(subscribeArgs);
					}
				}
			}

			// Update the connect state.
			synchronized (_stateLock) {
				setIsConnecting(false);
				setIsConnected(true);
			}

			// Save response state.
			_responseArgs = responseArgs;

			// Start polling over WebSocket if negotiated, falling back to long polling.
			if (_connectionType == ConnectionType.WebSocket && !getDisableWebSockets()) {
				try {
					// The handshake reply was saved just above because activateStream runs later
					// from the socket open callback. Only a synchronous throw from tryWebSocket
					// leads to the fallback here.
					tryWebSocket();
				}
				catch (Exception exception) {
					// A socket that cannot even start falls back to long polling for this
					// connection.
					doLongPolling();
				}
			}
			else {
				doLongPolling();
			}
		}
		else {
			synchronized (_stateLock) {
				// Connected stays false; only connecting is cleared, so a new connect call is
				// allowed.
				setIsConnecting(false);
			}

			// Should we retry the connect request?
			boolean retry = false;
			ConnectRetryMode retryMode = connectArgs.getRetryMode();
			// Aggressive always retries. Intelligent retries unless the error code lies in 800 to
			// 899, so 801 gives up and 500 retries. Any other mode does not retry by default.
			if (retryMode == ConnectRetryMode.Aggressive) {
				retry = true;
			}
			else if (retryMode == ConnectRetryMode.Intelligent) {
				// Inclusive bounds: 800 and 899 both stop retrying.
				retry = responseArgs.getErrorCode() < 800 || responseArgs.getErrorCode() > 899;
			}
			// The default decision is handed to the call's OnFailure handler, which may change it
			// through Retry.
			retry = raiseConnectFailure(connectArgs, responseArgs, retry);
			raiseConnectComplete(connectArgs, responseArgs);
			ClientConnectEndArgs endArgs = new ClientConnectEndArgs();
			endArgs.setMethodArgs(connectArgs);
			raiseCompleteEvent(_onConnectEnd, endArgs, "OnConnectEnd", responseArgs);

			if (retry) {
				// Retry, deferred by the backoff timeout if there is one.
				int timeout = 0;
				// Without a backoff function the retry happens at once, with a timeout of 0.
				if (connectArgs.getRetryBackoff() != null) {
					BackoffArgs backoffArgs = new BackoffArgs();
					backoffArgs.setIndex(_lastBackoffIndex + 1);
					backoffArgs.setLastTimeout(_lastBackoffTimeout);
					// The function gets the next index and the previous timeout; its return value
					// is a delay in milliseconds. The first failure after a success asks for index
					// 0 with a last timeout of 0.
					timeout = connectArgs.getRetryBackoff().invoke(backoffArgs);
				}
				// A positive delay defers the retry through Deferrer; zero or a negative value
				// retries at once on this thread.
				if (timeout > 0) {
					DeferredRetryConnectState state = new DeferredRetryConnectState();
					state.setConnectArgs(connectArgs);
					state.setBackoffTimeout(timeout);
					final Client client = this;
					// Errors thrown by the deferred retry are swallowed, so a failing deferred
					// connect reports only through its own events.
					Deferrer.defer(new SingleAction<Object>() {
						@Override
						public void invoke(Object s) {
							try {
								client.retryConnectDeferred(s);
							}
							catch (Exception ex) {
							}
						}
					}, timeout, state);
				}
				else {
					// Retrying with timeout 0 still advances the backoff index through
					// retryConnect.
					retryConnect(connectArgs, timeout);
				}
			}
		}
	}

	private void performDisconnect(DisconnectArgs disconnectArgs) throws Exception
	{
		// Signal "disconnect request" extension point.
		ClientDisconnectRequestArgs args = new ClientDisconnectRequestArgs();
		args.setMethodArgs(disconnectArgs);
		// A cancelled disconnect leaves every flag unchanged.
		if (raiseRequestEvent(_onDisconnectRequest, args, "OnDisconnectRequest")) {
			// Disconnecting is set before the request is queued, so streamCallback drops stream
			// replies from here on.
			synchronized (_stateLock) {
				// Flag as disconnecting.
				setIsDisconnecting(true);
			}

			// Send the "disconnect" request.
			boolean synchronous = checkSynchronous(disconnectArgs.getSynchronous());
			ClientRequest request = new ClientRequest();
			Message message = new Message("/meta/disconnect");
			message.setExtensions(disconnectArgs.getExtensions());
			request.setMessage(message);
			final Client client = this;
			request.setCallback(new SingleAction<ClientResponseArgs>() {
				@Override
				public void invoke(ClientResponseArgs responseArgs) {
					try {
						client.performDisconnectCallback(responseArgs);
					}
					catch (Exception ex) {
					}
				}
			});
			request.setDynamicValue(Client._argsKey, disconnectArgs);
			// Queued like a normal request, so an open batch or an inactive queue delays the
			// disconnect.
			this.addToQueue(request, disconnectArgs.getRequestUrl(), synchronous, disconnectArgs.getRequestTimeout().getHasValue() ? disconnectArgs.getRequestTimeout().getValue() : 0);
			this.processQueue(false);
		}
	}

	private void performDisconnectCallback(ClientResponseArgs responseArgs) throws Exception
	{
		// There is no failure branch: cleanup and the complete and end events run the same way
		// whether the server accepted the disconnect or not.
		DisconnectArgs disconnectArgs = (DisconnectArgs)responseArgs.getDynamicValue(_argsKey);
		ClientDisconnectResponseArgs args = new ClientDisconnectResponseArgs();
		args.setMethodArgs(disconnectArgs);
		this.raiseResponseEvent(_onDisconnectResponse, args, "OnDisconnectResponse", responseArgs);

		// Update the connect state.
		this.raiseForcedUnsubscribes(disconnectArgs, responseArgs);
		// Forced events run before the maps are cleared, because they are built from the bound
		// records and subscribed channels still held.
		this.raiseForcedUnbinds(disconnectArgs, responseArgs);
		synchronized (_stateLock) {
			// Clearing happens under _stateLock together with the flag changes, so other threads
			// see either the old state or the fully cleared one.
			clearBoundRecords();
			clearSubscribedChannels();
			setIsDisconnecting(false);
			setIsConnected(false);
			// Cleared so that the next connect's first socket open failure falls back to long
			// polling instead of retrying the socket.
			_webSocketOpened = false;
		}
		// Shutdown errors are ignored so the complete and end events are still raised.
		try {
			if (_requestTransfer != null) {
				_requestTransfer.shutdown();
			}
			if (_streamRequestTransfer != null) {
				_streamRequestTransfer.shutdown();
			}
		}
		catch (Exception exception) {
		}

		// Disconnect is complete, except for the queue processing.
		this.raiseDisconnectComplete(disconnectArgs, responseArgs);

		// Clear the queue activation flag.
		synchronized (_queueLock) {
			// Deactivating the queue means requests made after this wait for the next successful
			// connect.
			_queueActivated = false;
		}

		// Signal "disconnect end" extension point.
		ClientDisconnectEndArgs endArgs = new ClientDisconnectEndArgs();
		endArgs.setMethodArgs(disconnectArgs);
		// The end event is raised last, after the queue flag change.
		this.raiseCompleteEvent(_onDisconnectEnd, endArgs, "OnDisconnectEnd", responseArgs);
	}

	private void performNotify(NotifyArgs notifyArgs) throws Exception
	{
		// Signal "notify request" extension point.
		ClientNotifyRequestArgs args = new ClientNotifyRequestArgs();
		args.setMethodArgs(notifyArgs);
		// A cancelled notify queues nothing and raises no further events.
		if (raiseRequestEvent(_onNotifyRequest, args, "OnNotifyRequest")) {
			// Send the "notify" request.
			boolean synchronous = checkSynchronous(notifyArgs.getSynchronous());
			ClientRequest request = new ClientRequest();
			// Notifications go on the "/meta/notify" meta channel; only data JSON is set on the
			// message.
			Message message = new Message("/meta/notify");
			message.setValidate(false);
			message.setDataJson(notifyArgs.getDataJson());
			message.setExtensions(notifyArgs.getExtensions());
			request.setMessage(message);
			final Client client = this;
			request.setCallback(new SingleAction<ClientResponseArgs>() {
				@Override
				public void invoke(ClientResponseArgs responseArgs) {
					try {
						client.performNotifyCallback(responseArgs);
					}
					catch (Exception ex) {
					}
				}
			});
			request.setDynamicValue(Client._argsKey, notifyArgs);
			this.addToQueue(request, notifyArgs.getRequestUrl(), synchronous, notifyArgs.getRequestTimeout().getHasValue() ? notifyArgs.getRequestTimeout().getValue() : 0);
			this.processQueue(false);
		}
	}

	/**
	 * Same order as the other operations: response, then failure or success, then complete, then
	 * end.
	 */
	private void performNotifyCallback(ClientResponseArgs responseArgs) throws Exception
	{
		NotifyArgs notifyArgs = (NotifyArgs)responseArgs.getDynamicValue(_argsKey);
		ClientNotifyResponseArgs args = new ClientNotifyResponseArgs();
		args.setMethodArgs(notifyArgs);
		// Response handlers run before any failure or success handling and see the raw reply.
		this.raiseResponseEvent(_onNotifyResponse, args, "OnNotifyResponse", responseArgs);

		// Did the notify fail?
		if (responseArgs.getException() != null) {
			// Should we retry the notify request?
			boolean retry = this.raiseNotifyFailure(notifyArgs, responseArgs, false);
			this.raiseNotifyComplete(notifyArgs, responseArgs);
			ClientNotifyEndArgs endArgs = new ClientNotifyEndArgs();
			endArgs.setMethodArgs(notifyArgs);
			this.raiseCompleteEvent(_onNotifyEnd, endArgs, "OnNotifyEnd", responseArgs);
			// Retry runs only after the end event, so handlers for the failed attempt finish
			// first.
			if (retry) {
				// Retry the notify.
				notifyArgs.setIsRetry(true);
				// Retrying calls notify again, which checks the data again and raises a new
				// request event.
				this.notify(notifyArgs);
			}
		}
		else {
			this.raiseNotifySuccess(notifyArgs, responseArgs);
			this.raiseNotifyComplete(notifyArgs, responseArgs);
			ClientNotifyEndArgs endArgs = new ClientNotifyEndArgs();
			endArgs.setMethodArgs(notifyArgs);
			this.raiseCompleteEvent(_onNotifyEnd, endArgs, "OnNotifyEnd", responseArgs);
		}
	}

	/**
	 * Builds a message addressed to the publish channel itself rather than to a meta channel.
	 */
	private void performPublish(PublishArgs publishArgs) throws Exception
	{
		// Signal "publish request" extension point.
		ClientPublishRequestArgs args = new ClientPublishRequestArgs();
		args.setMethodArgs(publishArgs);
		if (raiseRequestEvent(_onPublishRequest, args, "OnPublishRequest")) {
			// Send the "publish" request.
			boolean synchronous = checkSynchronous(publishArgs.getSynchronous());
			ClientRequest request = new ClientRequest();
			// The message channel is the publish channel; publish has already rejected null or
			// empty channels.
			Message message = new Message(publishArgs.getChannel());
			message.setValidate(false);
			message.setDataJson(publishArgs.getDataJson());
			message.setExtensions(publishArgs.getExtensions());
			request.setMessage(message);
			final Client client = this;
			request.setCallback(new SingleAction<ClientResponseArgs>() {
				@Override
				public void invoke(ClientResponseArgs responseArgs) {
					try {
						client.performPublishCallback(responseArgs);
					}
					catch (Exception ex) {
					}
				}
			});
			request.setDynamicValue(Client._argsKey, publishArgs);
			this.addToQueue(request, publishArgs.getRequestUrl(), synchronous, publishArgs.getRequestTimeout().getHasValue() ? publishArgs.getRequestTimeout().getValue() : 0);
			this.processQueue(false);
		}
	}

	/**
	 * Follows the same pattern as performNotifyCallback, with publish-specific handlers.
	 */
	private void performPublishCallback(ClientResponseArgs responseArgs) throws Exception
	{
		PublishArgs publishArgs = (PublishArgs)responseArgs.getDynamicValue(_argsKey);
		ClientPublishResponseArgs args = new ClientPublishResponseArgs();
		args.setMethodArgs(publishArgs);
		this.raiseResponseEvent(_onPublishResponse, args, "OnPublishResponse", responseArgs);

		// Did the publish fail?
		if (responseArgs.getException() != null) {
			// Should we retry the publish request?
			boolean retry = this.raisePublishFailure(publishArgs, responseArgs, false);
			this.raisePublishComplete(publishArgs, responseArgs);
			ClientPublishEndArgs endArgs = new ClientPublishEndArgs();
			endArgs.setMethodArgs(publishArgs);
			this.raiseCompleteEvent(_onPublishEnd, endArgs, "OnPublishEnd", responseArgs);
			if (retry) {
				// Retry the publish.
				publishArgs.setIsRetry(true);
				// Retrying calls publish again, so both checks and the request event run once
				// more.
				this.publish(publishArgs);
			}
		}
		else {
			this.raisePublishSuccess(publishArgs, responseArgs);
			this.raisePublishComplete(publishArgs, responseArgs);
			ClientPublishEndArgs endArgs = new ClientPublishEndArgs();
			endArgs.setMethodArgs(publishArgs);
			this.raiseCompleteEvent(_onPublishEnd, endArgs, "OnPublishEnd", responseArgs);
		}
	}

	/**
	 * Builds a service request: the channel is converted before it is sent.
	 */
	private void performService(ServiceArgs serviceArgs) throws Exception
	{
		// Signal "service request" extension point.
		ClientServiceRequestArgs args = new ClientServiceRequestArgs();
		args.setMethodArgs(serviceArgs);
		if (raiseRequestEvent(_onServiceRequest, args, "OnServiceRequest")) {
			// Send the "service" request.
			boolean synchronous = checkSynchronous(serviceArgs.getSynchronous());
			ClientRequest request = new ClientRequest();
			// The channel passes through MetaChannels.convertChannelToServiced before it becomes
			// the message channel.
			Message message = new Message(MetaChannels.convertChannelToServiced(serviceArgs.getChannel()));
			message.setValidate(false);
			message.setDataJson(serviceArgs.getDataJson());
			message.setExtensions(serviceArgs.getExtensions());
			request.setMessage(message);
			final Client client = this;
			request.setCallback(new SingleAction<ClientResponseArgs>() {
				@Override
				public void invoke(ClientResponseArgs responseArgs) {
					try {
						client.performServiceCallback(responseArgs);
					}
					catch (Exception ex) {
					}
				}
			});
			request.setDynamicValue(Client._argsKey, serviceArgs);
			this.addToQueue(request, serviceArgs.getRequestUrl(), synchronous, serviceArgs.getRequestTimeout().getHasValue() ? serviceArgs.getRequestTimeout().getValue() : 0);
			this.processQueue(false);
		}
	}

	/**
	 * Same response, failure or success, complete and end sequence as publish.
	 */
	private void performServiceCallback(ClientResponseArgs responseArgs) throws Exception
	{
		ServiceArgs serviceArgs = (ServiceArgs)responseArgs.getDynamicValue(_argsKey);
		ClientServiceResponseArgs args = new ClientServiceResponseArgs();
		args.setMethodArgs(serviceArgs);
		this.raiseResponseEvent(_onServiceResponse, args, "OnServiceResponse", responseArgs);

		// Did the service fail?
		if (responseArgs.getException() != null) {
			// Should we retry the service request?
			boolean retry = this.raiseServiceFailure(serviceArgs, responseArgs, false);
			this.raiseServiceComplete(serviceArgs, responseArgs);
			ClientServiceEndArgs endArgs = new ClientServiceEndArgs();
			endArgs.setMethodArgs(serviceArgs);
			this.raiseCompleteEvent(_onServiceEnd, endArgs, "OnServiceEnd", responseArgs);
			if (retry) {
				// Retry the service.
				serviceArgs.setIsRetry(true);
				// Retrying calls service again, which re-checks only the channel.
				this.service(serviceArgs);
			}
		}
		else {
			this.raiseServiceSuccess(serviceArgs, responseArgs);
			this.raiseServiceComplete(serviceArgs, responseArgs);
			ClientServiceEndArgs endArgs = new ClientServiceEndArgs();
			endArgs.setMethodArgs(serviceArgs);
			this.raiseCompleteEvent(_onServiceEnd, endArgs, "OnServiceEnd", responseArgs);
		}
	}

    /**
     * Queues a "/meta/subscribe" request for the channels; receivers are registered only after a
     * successful reply.
     */
    private void performSubscribe(SubscribeArgs subscribeArgs) throws Exception
    {
        boolean synchronous;
        ClientRequest clientRequest;
        Message msg;

        if (!subscribeArgs.getAutoResubscribe().getHasValue())
        {
            // Default to auto-resubscribe unless called from within a callback.
            subscribeArgs.setAutoResubscribe(new NullableBoolean(!inCallback()));
        }

        ClientSubscribeRequestArgs requestEventArgs = new ClientSubscribeRequestArgs();
        requestEventArgs.setMethodArgs(subscribeArgs);
        // Returns before queuing when any request handler cancels.
        if (!this.raiseRequestEvent(_onSubscribeRequest, requestEventArgs, "OnSubscribeRequest"))
        {
            return;
        }

        // Per-call setting first, then the client default.
        synchronous = checkSynchronous(subscribeArgs.getSynchronous());

        final Client client = this;

        clientRequest = new ClientRequest();
        // The meta channel names the action; the subscribed channels travel in the message's
        // channel list.
        msg = new Message("/meta/subscribe");
        msg.setValidate(false);
        msg.setChannels(subscribeArgs.getChannels());
        msg.setExtensions(subscribeArgs.getExtensions());

        clientRequest.setMessage(msg);
        clientRequest.setCallback(new SingleAction<ClientResponseArgs>() {
            @Override
            public void invoke(ClientResponseArgs responseArgs) {
                try {
                    client.performSubscribeCallback(responseArgs);
                } catch (Exception ex) {
                }
            }
        });

        // performSubscribeCallback finds the receive callback, tag and properties through these
        // stored args.
        clientRequest.setDynamicValue(_argsKey, subscribeArgs);
        
        // Zero means the client's default request timeout; sendMany performs that substitution.
        int requestTimeoutMs = 0;
        if (subscribeArgs.getRequestTimeout().getHasValue())
        {
            requestTimeoutMs = subscribeArgs.getRequestTimeout().getValue();
        }
        
        this.addToQueue(clientRequest, subscribeArgs.getRequestUrl(), synchronous, requestTimeoutMs);
        processQueue(false);
    }

    /**
     * On success the order is: resubscribe cache, dynamic properties, channel list, success and
     * complete events, receiver registration (which flushes held messages), then the end event.
     */
    private void performSubscribeCallback(ClientResponseArgs responseArgs) throws Exception
    {
        SubscribeArgs subscribeArgs = (SubscribeArgs)responseArgs.getDynamicValue(_argsKey);

        ClientSubscribeResponseArgs responseEventArgs = new ClientSubscribeResponseArgs();
        responseEventArgs.setMethodArgs(subscribeArgs);
        this.raiseResponseEvent(_onSubscribeResponse, responseEventArgs, "OnSubscribeResponse", responseArgs);

        // Failure leaves the local maps untouched, so no receiver is registered for the channels.
        if (responseArgs.getException() != null)
        {
            // Failure.
            boolean retry = this.raiseSubscribeFailure(subscribeArgs, responseArgs, false);

            // Complete.
            this.raiseSubscribeComplete(subscribeArgs, responseArgs);
            ClientSubscribeEndArgs endEventArgs = new ClientSubscribeEndArgs();
            endEventArgs.setMethodArgs(subscribeArgs);
            this.raiseCompleteEvent(_onSubscribeEnd, endEventArgs, "OnSubscribeEnd", responseArgs);

            // Retry.
            if (retry)
            {
                subscribeArgs.setIsRetry(true);
                // The retry re-enters subscribe, which sets an empty tag if null and raises a new
                // request event.
                this.subscribe(subscribeArgs);
            }
        }
        else
        {
            // Only auto-resubscribe args are cached; the default is off for calls made inside a
            // callback.
            if (subscribeArgs.getAutoResubscribe().hasValue() &&
                     subscribeArgs.getAutoResubscribe().getValue())
            {
                // Add to Resubscribe Cache
                synchronized (_reconnectCacheLock)
                {
                    _reconnectCache.add(subscribeArgs);

                    // Each channel the server confirmed is keyed with the args' tag, so an
                    // unsubscribe with the same tag finds these args.
                    for (String channel : responseArgs.getResponse().getChannels())
                    {
                        HashMapExtensions.getItem(_resubscribeCache).put(getSubscribeKey(channel, subscribeArgs.getTag()), subscribeArgs);
                    }
                }
            }

            // Add Dynamic Properties
            synchronized (_subscribedOnReceivesLock)
            {
                // Properties are written here and again by addSubscribedOnReceive below, under the
                // same subscribe key and with the same value.
                for (String channel : responseArgs.getResponse().getChannels())
                {
                    HashMapExtensions.getItem(_subscribedDynamicProperties).put(getSubscribeKey(channel, subscribeArgs.getTag()), subscribeArgs.getDynamicProperties());
                }
            }

            // Add Subscribed Channels
            this.addSubscribedChannels(responseArgs.getResponse().getTag(), responseArgs.getResponse().getChannels());

            // Success and complete run before the receiver is registered; messages for these
            // channels arriving in between are held as pending.
            this.raiseSubscribeSuccess(subscribeArgs, responseArgs);
            this.raiseSubscribeComplete(subscribeArgs, responseArgs);

            // Registration flushes messages held for these channels, starting delivery with the
            // last interval advice as the reconnect value.
            this.addSubscribedOnReceive(responseArgs.getResponse().getTag(), responseArgs.getResponse().getChannels(), subscribeArgs.getOnReceive(), subscribeArgs.getDynamicProperties(), _lastInterval);

            ClientSubscribeEndArgs endEventArgs = new ClientSubscribeEndArgs();
            endEventArgs.setMethodArgs(subscribeArgs);
            // The end event comes last, after receivers exist and held messages have been
            // delivered.
            this.raiseCompleteEvent(_onSubscribeEnd, endEventArgs, "OnSubscribeEnd", responseArgs);
        }
    }

    /**
     * Queues a "/meta/unbind" request; the local maps change only after a successful reply.
     */
    private void performUnbind(UnbindArgs unbindArgs) throws Exception
    {
        boolean synchronous;
        ClientRequest clientRequest;
        Message msg;

        ClientUnbindRequestArgs requestEventArgs = new ClientUnbindRequestArgs();
        requestEventArgs.setMethodArgs(unbindArgs);
        if (!this.raiseRequestEvent(_onUnbindRequest, requestEventArgs, "OnUnbindRequest"))
        {
            return;
        }

        synchronous = checkSynchronous(unbindArgs.getSynchronous());

        final Client client = this;

        clientRequest = new ClientRequest();
        // Unbind uses the "/meta/unbind" meta channel and carries the records with their keys.
        msg = new Message("/meta/unbind");
        msg.setValidate(false);
        msg.setRecords(unbindArgs.getRecords());
        msg.setExtensions(unbindArgs.getExtensions());

        clientRequest.setMessage(msg);
        clientRequest.setCallback(new SingleAction<ClientResponseArgs>() {
            @Override
            public void invoke(ClientResponseArgs responseArgs) {
                try {
                    client.performUnbindCallback(responseArgs);
                } catch (Exception ex) {
                }
            }
        });

        clientRequest.setDynamicValue(_argsKey, unbindArgs);
        
        int requestTimeoutMs = 0;
        if (unbindArgs.getRequestTimeout().getHasValue())
        {
            requestTimeoutMs = unbindArgs.getRequestTimeout().getValue();
        }
        
        this.addToQueue(clientRequest, unbindArgs.getRequestUrl(), synchronous, requestTimeoutMs);
        processQueue(false);
    }

    /**
     * Failure leaves the rebind cache and bound records alone. Success trims the cached BindArgs
     * before the records are removed and the events are raised.
     */
    private void performUnbindCallback(ClientResponseArgs responseArgs) throws Exception
    {
        UnbindArgs unbindArgs = (UnbindArgs)responseArgs.getDynamicValue(_argsKey);

        ClientUnbindResponseArgs responseEventArgs = new ClientUnbindResponseArgs();
        responseEventArgs.setMethodArgs(unbindArgs);
        this.raiseResponseEvent(_onUnbindResponse, responseEventArgs, "OnUnbindResponse", responseArgs);

        if (responseArgs.getException() != null)
        {
            // Failure.
            boolean retry = this.raiseUnbindFailure(unbindArgs, responseArgs, false);

            // Complete.
            this.raiseUnbindComplete(unbindArgs, responseArgs, false);

            ClientUnbindEndArgs endEventArgs = new ClientUnbindEndArgs();
            endEventArgs.setMethodArgs(unbindArgs);
            this.raiseCompleteEvent(_onUnbindEnd, endEventArgs, "OnUnbindEnd", responseArgs);

            // Retry.
            if (retry)
            {
                unbindArgs.setIsRetry(true);
                // The retry calls unbind, which checks that every record has a key again.
                this.unbind(unbindArgs);
            }
        }
        else
        {
            // Remove from Rebind Cache.
            synchronized (_reconnectCacheLock)
            {
                BindArgs cachedBindArgs;

                // Example: BindArgs bound keys a and b. Unbinding a leaves its records as [b] and
                // keeps it cached. Unbinding b then empties it and drops it from the reconnect
                // cache.
                for (Record record : responseArgs.getResponse().getRecords())
                {
                    cachedBindArgs = null;
                    Holder<BindArgs> recordBindArgs = new Holder<BindArgs>(cachedBindArgs);
                    HashMapExtensions.tryGetValue(_rebindCache, record.getKey(), recordBindArgs);
                    cachedBindArgs = recordBindArgs.getValue();
                    if (cachedBindArgs != null)
                    {
                        // A mutable copy of the cached records, so matches can be removed before
                        // the array is written back.
                        ArrayList<Record> newBindRecordList = ArrayListExtensions.createArray(cachedBindArgs.getRecords());
                        for (int i = 0; i < ArrayListExtensions.getCount(newBindRecordList); i++)
                        {
                            String recordKey = ArrayListExtensions.getItem(newBindRecordList).get(i).getKey();
                            // Compares keys in a null-safe way: two null keys match, a null and a
                            // non-null key do not.
                            if (recordKey == null ? recordKey == record.getKey() : recordKey.equals(record.getKey()))
                            {
                                ArrayListExtensions.removeAt(newBindRecordList, i);
                                // Steps back after a removal, so the element that shifted into
                                // this index is checked too.
                                i--;
                            }
                        }
                        cachedBindArgs.setRecords(newBindRecordList.toArray(new Record[0]));
                        // Drops this key's mapping; other keys of the same BindArgs keep theirs.
                        HashMapExtensions.remove(_rebindCache, record.getKey());
                        // If no remaining key points at these args, nothing is left for them to
                        // rebind.
                        if (!_rebindCache.containsValue(cachedBindArgs))
                        {
                            // Every record from this BindArgs has been unbound, so remove it.
                            _reconnectCache.remove(cachedBindArgs);
                        }
                    }
                }
            }

            // Remove the unbound records.
            this.removeBoundRecords(responseArgs.getResponse().getRecords());

            // Forced is false because the client asked for this unbind.
            this.raiseUnbindSuccess(unbindArgs, responseArgs, false);

            // Complete.
            this.raiseUnbindComplete(unbindArgs, responseArgs, false);

            ClientUnbindEndArgs endEventArgs = new ClientUnbindEndArgs();
            endEventArgs.setMethodArgs(unbindArgs);
            this.raiseCompleteEvent(_onUnbindEnd, endEventArgs, "OnUnbindEnd", responseArgs);
        }
    }

    /**
     * Queues a "/meta/unsubscribe" request with the channels; no receive callback is needed.
     */
    private void performUnsubscribe(UnsubscribeArgs unsubscribeArgs) throws Exception
    {
        boolean synchronous;
        ClientRequest clientRequest;
        Message msg;
        ClientUnsubscribeRequestArgs requestEventArgs = new ClientUnsubscribeRequestArgs();
        requestEventArgs.setMethodArgs(unsubscribeArgs);
        if (!this.raiseRequestEvent(_onUnsubscribeRequest, requestEventArgs, "OnUnsubscribeRequest"))
        {
            return;
        }

        synchronous = checkSynchronous(unsubscribeArgs.getSynchronous());

        final Client client = this;

        clientRequest = new ClientRequest();
        msg = new Message("/meta/unsubscribe");
        msg.setValidate(false);
        msg.setChannels(unsubscribeArgs.getChannels());
        msg.setExtensions(unsubscribeArgs.getExtensions());

        clientRequest.setMessage(msg);
        clientRequest.setCallback(new SingleAction<ClientResponseArgs>() {
            @Override
            public void invoke(ClientResponseArgs responseArgs) {
                try {
                    client.performUnsubscribeCallback(responseArgs);
                } catch (Exception ex) {
                }
            }
        });

        clientRequest.setDynamicValue(_argsKey, unsubscribeArgs);
        
        int requestTimeoutMs = 0;
        if (unsubscribeArgs.getRequestTimeout().getHasValue())
        {
            requestTimeoutMs = unsubscribeArgs.getRequestTimeout().getValue();
        }
        
        this.addToQueue(clientRequest, unsubscribeArgs.getRequestUrl(), synchronous, requestTimeoutMs);
        processQueue(false);
    }

    /**
     * Mirrors performUnbindCallback: trim cached SubscribeArgs, remove local channels and
     * receivers, then raise the events.
     */
    private void performUnsubscribeCallback(ClientResponseArgs responseArgs) throws Exception
    {
        UnsubscribeArgs unsubscribeArgs = (UnsubscribeArgs)responseArgs.getDynamicValue(_argsKey);

        ClientUnsubscribeResponseArgs responseEventArgs = new ClientUnsubscribeResponseArgs();
        responseEventArgs.setMethodArgs(unsubscribeArgs);
        this.raiseResponseEvent(_onUnsubscribeResponse, responseEventArgs, "OnUnsubscribeResponse", responseArgs);

        if (responseArgs.getException() != null)
        {
            // Failure.
            boolean retry = this.raiseUnsubscribeFailure(unsubscribeArgs, responseArgs, false);

            // Complete.
            this.raiseUnsubscribeComplete(unsubscribeArgs, responseArgs, false);

            ClientUnsubscribeEndArgs endEventArgs = new ClientUnsubscribeEndArgs();
            endEventArgs.setMethodArgs(unsubscribeArgs);
            this.raiseCompleteEvent(_onUnsubscribeEnd, endEventArgs, "OnUnsubscribeEnd", responseArgs);

            // Retry.
            if (retry)
            {
                // The retry calls unsubscribe, which defaults a null tag to empty again.
                unsubscribeArgs.setIsRetry(true);
                this.unsubscribe(unsubscribeArgs);
            }
        }
        else
        {
            // Remove from Resubscribe Cache.
            synchronized (_reconnectCacheLock)
            {
                SubscribeArgs cachedSubscribeArgs;

                // Channels come from the reply, so only channels the server confirmed are removed
                // from the cache.
                for (String channel : responseArgs.getResponse().getChannels())
                {
                    cachedSubscribeArgs = null;
                    // The key uses the unsubscribe's tag, so unsubscribing under a different tag
                    // than the subscribe finds no cached args.
                    String subscribeKey = getSubscribeKey(channel, unsubscribeArgs.getTag());
                    Holder<SubscribeArgs> channelSubscribeArgs = new Holder<SubscribeArgs>(cachedSubscribeArgs);
                    HashMapExtensions.tryGetValue(_resubscribeCache, subscribeKey, channelSubscribeArgs);
                    cachedSubscribeArgs = channelSubscribeArgs.getValue();
                    if (cachedSubscribeArgs != null)
                    {
                        // A mutable copy of the cached channel array, trimmed and written back
                        // below.
                        ArrayList<String> newSubscribeChannelList = ArrayListExtensions.createArray(cachedSubscribeArgs.getChannels());
                        {
                            // ArrayList.remove(Object) removes only the first matching channel
                            // string.
                            newSubscribeChannelList.remove(channel);
                        }
                        cachedSubscribeArgs.setChannels(newSubscribeChannelList.toArray(new String[0]));
                        HashMapExtensions.remove(_resubscribeCache, subscribeKey);
                        // When no subscribe key points at these args any more, they are dropped so
                        // reconnect does not resubscribe them.
                        if (!_resubscribeCache.containsValue(cachedSubscribeArgs))
                        {
                            // Every channel from this SubscribeArgs has been unsubscribed, so remove it.
                            _reconnectCache.remove(cachedSubscribeArgs);
                        }
                    }
                }
            }

            // Remove Subscribe Channels
            this.removeSubscribedChannels(responseArgs.getResponse().getTag(), responseArgs.getResponse().getChannels());

            // Remove Subscribed OnReceives.
            this.removeSubscribedOnReceive(responseArgs.getResponse().getTag(), responseArgs.getResponse().getChannels());

            // Success is raised after both local maps were updated; forced false marks it as
            // client-initiated.
            this.raiseUnsubscribeSuccess(unsubscribeArgs, responseArgs, false);

            // Complete.
            this.raiseUnsubscribeComplete(unsubscribeArgs, responseArgs, false);

            ClientUnsubscribeEndArgs endEventArgs = new ClientUnsubscribeEndArgs();
            endEventArgs.setMethodArgs(unsubscribeArgs);
            this.raiseCompleteEvent(_onUnsubscribeEnd, endEventArgs, "OnUnsubscribeEnd", responseArgs);
        }
    }

    /**
     * Undoes one preRaise for the thread. It must pair with a preRaise on the same thread id,
     * since it reads the existing count.
     */
    private void postRaise(String threadId)
    {
        // In Low mode the entry is removed when it reaches zero; in other modes it is left at the
        // decremented value.
        if (ConcurrencyMode.Low.equals(super.getConcurrencyMode()))
        {
            synchronized (_threadCountersLock)
            {
                int threadCounter = HashMapExtensions.getItem(_threadCounters).get(threadId);
                // At a count of 1 this is the outermost callback ending, so the entry is removed
                // instead of stored as zero.
                if (threadCounter == 1)
                {
                    HashMapExtensions.remove(_threadCounters, threadId);
                }
                else
                {
                    HashMapExtensions.getItem(_threadCounters).put(threadId, threadCounter - 1);
                }
            }
        }
        else
        {
            // Outside Low mode, a zero count stays in the map; inCallback still reads it as not in
            // a callback.
            synchronized (_threadCountersLock)
            {
                int threadCounter = HashMapExtensions.getItem(_threadCounters).get(threadId);
                HashMapExtensions.getItem(_threadCounters).put(threadId, threadCounter - 1);
            }
        }
    }

    /**
     * Marks the thread as inside a callback. Nested raises count up, so a handler that triggers
     * another handler on the same thread reaches 2.
     */
    private void preRaise(String threadId)
    {
        synchronized (_threadCountersLock)
        {
            int threadCounter = 0;
            if (_threadCounters.containsKey(threadId))
            {
                threadCounter = HashMapExtensions.getItem(_threadCounters).get(threadId);
            }
            // A thread with no entry starts at 0, so its first raise stores 1.
            HashMapExtensions.getItem(_threadCounters).put(threadId, threadCounter + 1);
        }
    }

    /**
     * Fields the advice leaves out keep their previous values. sendCallback calls this first with
     * the general advice and then with the transport-specific advice, so the specific one wins.
     */
    private void processAdvice(BaseAdvice advice)
    {
        // Interval advice becomes the minimum stream delay in restream.
        if (advice.getInterval().getHasValue())
        {
            _lastInterval = advice.getInterval().getValue();
        }

        // Reconnect advice is checked by streamCallback when a stream reply fails.
        if (advice.getReconnect().getHasValue())
        {
            _lastReconnect = advice.getReconnect();
        }
    }

    /**
     * Delivers messages held for channels that had no receiver. The reconnect value returned by
     * each delivery feeds the next one.
     */
    private int processPendingReceives(String[] channels, int reconnectAfter) throws Exception
    {
        int returnValue = reconnectAfter;

        synchronized (_subscribedOnReceivesLock)
        {
            for (String channel : channels)
            {
                ArrayList<Message> messages = null;
                Holder<ArrayList<Message>> messagesRef = new Holder<ArrayList<Message>>(messages);
                // tryGetValue reports whether the channel had held messages; the holder carries
                // the list itself.
                boolean hadMessages = HashMapExtensions.tryGetValue(_pendingReceives, channel, messagesRef);
                messages = messagesRef.getValue();
                if (hadMessages)
                {
                    // The held list is removed before delivery, so a message that still finds no
                    // receiver is stored again by receiveMessage rather than looping.
                    HashMapExtensions.remove(_pendingReceives, channel);
                }
                if (messages != null)
                {
                    for (Message message : messages)
                    {
                        // Delivery goes back through receiveMessage, which now finds the newly
                        // registered receivers.
                        returnValue = this.receiveMessage(message, returnValue);
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * Sends every queued group once the queue is active and no batch is open. The whole send
     * happens under _queueLock, so a synchronous send holds the lock until its reply has been
     * handled.
     */
    private void processQueue(boolean activate) throws Exception
    {
        synchronized (_queueLock)
        {
            if (activate)
            {
                // Only activateStream passes true; disconnect and reconnect clear the flag
                // directly.
                _queueActivated = true;
            }

            // inBatch takes _batchCounterLock inside _queueLock; endBatch calls in the other order
            // only after releasing its own lock.
            if (_queueActivated && !this.inBatch())
            {
                // The queue is swapped for a fresh map, so requests added by callbacks during
                // sending go into the new map instead of the one being iterated.
                HashMap<String, ArrayList<ClientRequest>> requestQueue = _requestQueue;
                _requestQueue = new HashMap<String, ArrayList<ClientRequest>>();
                int pipeIdx;
                int timeout;
                boolean synchronous;
                String url;
                String part;

                // Queue keys have the form "<timeout>|<synchronous flag><url>".
                for (String key : HashMapExtensions.getKeys(requestQueue))
                {
                    // Splits the key: "5000|1U" gives a pipe index of 4, a timeout of "5000", and
                    // "1U" for the flag and URL.
                    pipeIdx = StringExtensions.indexOf(key, "|");
                    part = StringExtensions.substring(key, 0, pipeIdx);
                    url = key.substring(pipeIdx + 1);
                    // Then the first character of the remainder is the sync flag and the rest is
                    // the URL, U in the example.
                    timeout = ParseAssistant.parseInteger(part);
                    part = StringExtensions.substring(url, 0, 1);
                    // Any flag other than "1" means asynchronous.
                    synchronous = "1".equals(part);
                    url = url.substring(1);

                    ClientRequest[] requests = HashMapExtensions.getItem(requestQueue).get(key).toArray(new ClientRequest[0]);
                    // Each key's requests go out as one batch; groups come out in HashMap
                    // iteration order, not the order in which they were queued.
                    this.sendMany(requests, url, synchronous, timeout);
                }
            }
        }
    }

    /**
     * Adds the token, platform code and a fixed third parameter to a request URL. A null or empty
     * URL means the base URL.
     */
    private String processRequestUrl(String requestUrl)
    {
        // Both null and empty fall back to the client's base request URL.
        if (StringExtensions.isNullOrEmpty(requestUrl))
        {
            requestUrl = super.getRequestUrl();
        }

        boolean exists = false;
        String retval = null;

        // Only High concurrency mode uses the shared cache. Other modes rebuild the URL on every
        // send.
        if (ConcurrencyMode.High.equals(super.getConcurrencyMode()))
        {
            synchronized (_requestUrlCacheLock)
            {
                Holder<String> retvalRef = new Holder<String>(retval);
                exists = HashMapExtensions.tryGetValue(_requestUrlCache, requestUrl, retvalRef);
                retval = retvalRef.getValue();
            }
        }
        if (!exists)
        {
            retval = requestUrl;
            // Because cached URLs are reused, a later setToken does not change URLs already cached
            // in High mode.
            retval = HttpTransfer.addQueryToUrl(retval, "token", this.getToken());
            retval = HttpTransfer.addQueryToUrl(retval, "src", fm.HttpWebRequestTransfer.getPlatformCode());
            retval = HttpTransfer.addQueryToUrl(retval, "AspxAutoDetectCookieSupport", "1");

            // The cache is static, so a URL first built by one client is reused by every other
            // client in High mode.
            if (ConcurrencyMode.High.equals(super.getConcurrencyMode()))
            {
                synchronized (_requestUrlCacheLock)
                {
                    HashMapExtensions.getItem(_requestUrlCache).put(requestUrl, retval);
                }
            }
        }
        return retval;
    }

    /**
     * Applies an action the server pushed to the client. Unknown channels are ignored, and only
     * the subscribe branch can change the returned reconnect value.
     */
    private int processServerAction(Message serverAction, int reconnectAfter) throws Exception
    {
        int returnValue = reconnectAfter;

        // The branches are matched on the action's meta channel: bind, unbind, subscribe,
        // unsubscribe.
        if ("/meta/bind".equals(serverAction.getBayeuxChannel()))
        {
            // Records are stored before the handler runs, so getBoundRecords inside OnServerBind
            // already includes them.
            this.addBoundRecords(serverAction.getRecords());

            this.raiseServerBind(serverAction);
        }
        else if ("/meta/unbind".equals(serverAction.getBayeuxChannel()))
        {
            // Removed by key before OnServerUnbind runs.
            this.removeBoundRecords(serverAction.getRecords());

            this.raiseServerUnbind(serverAction);
        }
        else if ("/meta/subscribe".equals(serverAction.getBayeuxChannel()))
        {
            // Add Subscribed Channels
            this.addSubscribedChannels(serverAction.getTag(), serverAction.getChannels());

            // Returns null both when no handler is registered and when the handler throws, since
            // raiseFunction returns null after an exception.
            SingleAction<SubscribeReceiveArgs> onReceive = this.raiseServerSubscribe(serverAction);
            // The channels were already added to the subscribed list above when this throws, but
            // no receiver exists for them.
            if (onReceive == null)
            {
                throw new Exception(StringExtensions.format("The server subscribed the client to [{0}], but the client did not supply a callback to handle received messages. A callback must be specified in the client's OnServerSubscribe event.", StringExtensions.join(", ", serverAction.getChannels())));
            }

            // Registration also delivers any messages that arrived for these channels before the
            // receiver existed.
            returnValue = this.addSubscribedOnReceive(serverAction.getTag(), serverAction.getChannels(), onReceive, serverAction.getDynamicProperties(), reconnectAfter);
        }
        else if ("/meta/unsubscribe".equals(serverAction.getBayeuxChannel()))
        {
            // Remove Subscribed Channels
            this.removeSubscribedChannels(serverAction.getTag(), serverAction.getChannels());

            // The event runs between removing the channel list and removing receivers.
            this.raiseServerUnsubscribe(serverAction);

            // Remove Subscribed OnReceives.
            this.removeSubscribedOnReceive(serverAction.getTag(), serverAction.getChannels());
        }

        return returnValue;
    }

    /**
     * Queues a publish request to be sent to the server.
     *
     * @param publishArgs The parameters for this method call.
     * @return The calling client.
     */
    public fm.websync.Client publish(PublishArgs publishArgs) throws Exception
    {
        // An empty channel is rejected with the same message as a null one.
        if (StringExtensions.isNullOrEmpty(publishArgs.getChannel()))
        {
            throw new Exception("channel cannot be null.");
        }

        // Empty data JSON is rejected too, so a publish always sends a body.
        if (StringExtensions.isNullOrEmpty(publishArgs.getDataJson()))
        {
            throw new Exception("dataJson cannot be null.");
        }

        this.performPublish(publishArgs);
        return this;
    }

    /**
     * Counts the thread as in a callback while the action runs; see raiseActionManual.
     */
    private <T> void raiseAction(SingleAction<T> callback, T args, String source) throws Exception
    {
        raiseActionManual(callback, args, source, false);
    }

    /**
     * Invokes one action and routes its exception to the base class's unhandled-exception handler,
     * then to AsyncException.asyncThrow if that handler does not take it.
     */
    private <T> void raiseActionManual(SingleAction<T> callback, T args, String source, boolean manualThreadManagement) throws Exception
    {
        // Manual mode skips the thread counter; deliveries use it because streamCallback already
        // counted the thread for the whole batch.
        if (manualThreadManagement)
        {
            try
            {
                callback.invoke(args);
            }
            catch (Exception ex)
            {
                // When the base handler returns true the exception is considered handled and goes
                // no further.
                if (!super.raiseUnhandledException(ex)) 
                {
                    AsyncException.asyncThrow(ex, source);
                }
            }
                    
        }
        else
        {
            // The counter brackets the call, so code run by the action sees inCallback as true.
            String threadId = getThreadId();
            preRaise(threadId);
            try
            {
                callback.invoke(args);
            }
            catch (Exception ex) 
            {
                if (!super.raiseUnhandledException(ex)) 
                {
                    AsyncException.asyncThrow(ex, source);
                }
            }
            finally
            {
                // Runs even when the action throws, so the thread's count always drops back.
                postRaise(threadId);
            }
        }
    }

  //endregion

  //region Private Methods

  /**
   * <p>Raises a complete event for the current bind.</p>
   * <p>This is an internal helper method.</p>
   */
  private void raiseBindComplete(final BindArgs bindArgs, final ClientResponseArgs responseArgs) throws Exception
  {
    //region Raise the complete event.

    final BindCompleteArgs newArgs = new BindCompleteArgs();

    // Reply extensions win when a reply exists; otherwise the call's own extensions are reported.
    newArgs.setExtensions(getExtensions(responseArgs.getResponse(), bindArgs));

    newArgs.setIsRebind(bindArgs.getIsRebind());

    newArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));

    newArgs.setClient(this);

    newArgs.setDynamicProperties(bindArgs.getDynamicProperties());

    // The field is read once into a local, so a concurrent remove cannot change it between the
    // null check and the call.
    final SingleAction<BindCompleteArgs> onBindComplete = _onBindComplete;

    // The client-wide handler runs before the per-call handler; both see the same args object.
    if (onBindComplete != null)
    {
      raiseAction(onBindComplete, newArgs, "Client -> OnBindComplete");
    }

    // Complete runs for success and failure alike, so it is the one place to clean up after every
    // bind.
    if (bindArgs.getOnComplete() != null)
    {
      raiseAction(bindArgs.getOnComplete(),
        newArgs,
        "Client -> Bind -> OnComplete");
    }

    //endregion
  }

  /**
   * <p>Raises a failure event for the current bind.</p>
   * <p>This is an internal helper method.</p>
   */
  private boolean raiseBindFailure(final BindArgs bindArgs, final ClientResponseArgs responseArgs, boolean retry) throws Exception
  {
    //region Raise the failure event.

    final BindFailureArgs newArgs = new BindFailureArgs();

    // Reply records are preferred, with the call's records as the fallback, as chosen by
    // getRecordsForBind.
    newArgs.__records = getRecordsForBind(responseArgs.getResponse(), bindArgs);

    newArgs.setException(responseArgs.getException());

    newArgs.setExtensions(getExtensions(responseArgs.getResponse(), bindArgs));

    newArgs.setIsRebind(bindArgs.getIsRebind());

    newArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));

    newArgs.setClient(this);

    newArgs.setDynamicProperties(bindArgs.getDynamicProperties());

    // The client-wide handler gets the args first; any Retry it sets is overwritten when
    // raiseRetriable runs.
    final SingleAction<BindFailureArgs> onBindFailure = _onBindFailure;

    if (onBindFailure != null)
    {
      raiseAction(onBindFailure, newArgs, "Client -> OnBindFailure");
    }

    // Only the call's own OnFailure decides retry. Without one, the default passed in is returned
    // unchanged.
    if (bindArgs.getOnFailure() != null)
    {
      retry = raiseRetriable(bindArgs.getOnFailure(),
        retry,
        newArgs,
        "Client -> Bind -> OnFailure");
    }

    // The caller performs the retry after complete and end have been raised.
    return retry;

    //endregion
  }

  /**
   * <p>Raises a success event for the current bind.</p>
   * <p>This is an internal helper method.</p>
   */
  private void raiseBindSuccess(final BindArgs bindArgs, final ClientResponseArgs responseArgs) throws Exception
  {
    //region Raise the success event.

    final BindSuccessArgs newArgs = new BindSuccessArgs();

    // Success args report reply records when present; otherwise the records that were sent.
    newArgs.__records = getRecordsForBind(responseArgs.getResponse(), bindArgs);

    newArgs.setExtensions(getExtensions(responseArgs.getResponse(), bindArgs));

    newArgs.setIsRebind(bindArgs.getIsRebind());

    newArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));

    newArgs.setClient(this);

    newArgs.setDynamicProperties(bindArgs.getDynamicProperties());

    final SingleAction<BindSuccessArgs> onBindSuccess = _onBindSuccess;

    if (onBindSuccess != null)
    {
      raiseAction(onBindSuccess, newArgs, "Client -> OnBindSuccess");
    }

    if (bindArgs.getOnSuccess() != null)
    {
      raiseAction(bindArgs.getOnSuccess(),
        newArgs,
        "Client -> Bind -> OnSuccess");
    }

    //endregion
  }

  /**
   * <p>Raises a complete event.</p>
   * <p>This is an internal helper method.</p>
   */
  private <T extends BaseClientEndEventArgs> void raiseCompleteEvent(final DoubleAction<Client, T> eventMethod, final T args, final String eventName, final ClientResponseArgs responseArgs) throws Exception
  {
    // Copies the outcome onto end-event args, so End handlers see the same exception and reply as
    // Response handlers.
    args.setException(responseArgs.getException());

    args.setResponse(responseArgs.getResponse());

    // raiseEvent sets the client on the args and calls the static handler, if one is set.
    raiseEvent(eventMethod, args, eventName);
  }

  /**
   * <p>Raises a complete event for the current connect.</p>
   * <p>This is an internal helper method.</p>
   */
  private void raiseConnectComplete(final ConnectArgs connectArgs, final ClientResponseArgs responseArgs) throws Exception
  {
    //region Raise the complete event.

    final ConnectCompleteArgs newArgs = new ConnectCompleteArgs();

    // Extensions come from the reply when there is one; the refused duplicate connect supplies its
    // own simulated reply.
    newArgs.setExtensions(getExtensions(responseArgs.getResponse(), connectArgs));

    // IsReconnect is true for connects started by reconnect.
    newArgs.setIsReconnect(connectArgs.getIsReconnect());

    newArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));

    newArgs.setClient(this);

    newArgs.setDynamicProperties(connectArgs.getDynamicProperties());

    final SingleAction<ConnectCompleteArgs> onConnectComplete = _onConnectComplete;

    if (onConnectComplete != null)
    {
      raiseAction(onConnectComplete, newArgs, "Client -> OnConnectComplete");
    }

    if (connectArgs.getOnComplete() != null)
    {
      raiseAction(connectArgs.getOnComplete(),
        newArgs,
        "Client -> Connect -> OnComplete");
    }

    //endregion
  }

  /**
   * <p>Raises a failure event for the current connect.</p>
   * <p>This is an internal helper method.</p>
   */
  private boolean raiseConnectFailure(final ConnectArgs connectArgs, final ClientResponseArgs responseArgs, boolean retry) throws Exception
  {
    //region Raise the failure event.

    final ConnectFailureArgs newArgs = new ConnectFailureArgs();

    // Failure args carry the exception the reply produced, including the negotiation failure.
    newArgs.setException(responseArgs.getException());

    newArgs.setExtensions(getExtensions(responseArgs.getResponse(), connectArgs));

    newArgs.setIsReconnect(connectArgs.getIsReconnect());

    newArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));

    newArgs.setClient(this);

    newArgs.setDynamicProperties(connectArgs.getDynamicProperties());

    final SingleAction<ConnectFailureArgs> onConnectFailure = _onConnectFailure;

    if (onConnectFailure != null)
    {
      raiseAction(onConnectFailure, newArgs, "Client -> OnConnectFailure");
    }

    if (connectArgs.getOnFailure() != null)
    {
      // The call's OnFailure may change the retry decision made from the retry mode.
      retry = raiseRetriable(connectArgs.getOnFailure(),
        retry,
        newArgs,
        "Client -> Connect -> OnFailure");
    }

    return retry;

    //endregion
  }

  /**
   * <p>Raises a success event for the current connect.</p>
   * <p>This is an internal helper method.</p>
   */
  private void raiseConnectSuccess(final ConnectArgs connectArgs, final ClientResponseArgs responseArgs) throws Exception
  {
    //region Raise the success event.

    final ConnectSuccessArgs newArgs = new ConnectSuccessArgs();

    newArgs.setExtensions(getExtensions(responseArgs.getResponse(), connectArgs));

    // Reports the negotiated transport; doLongPolling sets it before this runs.
    newArgs.setConnectionType(_connectionType);

    newArgs.setIsReconnect(connectArgs.getIsReconnect());

    newArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));

    newArgs.setClient(this);

    newArgs.setDynamicProperties(connectArgs.getDynamicProperties());

    final SingleAction<ConnectSuccessArgs> onConnectSuccess = _onConnectSuccess;

    if (onConnectSuccess != null)
    {
      raiseAction(onConnectSuccess, newArgs, "Client -> OnConnectSuccess");
    }

    if (connectArgs.getOnSuccess() != null)
    {
      raiseAction(connectArgs.getOnSuccess(),
        newArgs,
        "Client -> Connect -> OnSuccess");
    }

    //endregion
  }

  /**
   * <p>Raises a complete event for the current disconnect.</p>
   * <p>This is an internal helper method.</p>
   */
  private void raiseDisconnectComplete(final DisconnectArgs disconnectArgs, final ClientResponseArgs responseArgs) throws Exception
  {
    //region Raise the complete event.

    final DisconnectCompleteArgs newArgs = new DisconnectCompleteArgs();

    // Disconnect complete carries the exception, because disconnect raises no separate failure
    // event.
    newArgs.setException(responseArgs.getException());

    newArgs.setExtensions(getExtensions(responseArgs.getResponse(), disconnectArgs));

    newArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));

    newArgs.setClient(this);

    newArgs.setDynamicProperties(disconnectArgs.getDynamicProperties());

    final SingleAction<DisconnectCompleteArgs> onDisconnectComplete = _onDisconnectComplete;

    if (onDisconnectComplete != null)
    {
      raiseAction(onDisconnectComplete, newArgs, "Client -> OnDisconnectComplete");
    }

    if (disconnectArgs.getOnComplete() != null)
    {
      raiseAction(disconnectArgs.getOnComplete(),
        newArgs,
        "Client -> Disconnect -> OnComplete");
    }

    //endregion
  }

  /**
   * <p>Raises an event.</p>
   * <p>This is an internal helper method.</p>
   */
  private <T extends BaseClientEventArgs> void raiseEvent(final DoubleAction<Client, T> eventMethod, final T args, final String eventName) throws Exception
  {
    // The client is set even when no handler exists, because raiseRequestEvent reads Cancel from
    // the same args afterwards.
    args.setClient(this);

    // These static handlers run without the thread counter, so inCallback is false inside them.
    if (eventMethod != null)
    {
      try
      {
        eventMethod.invoke(this, args);
      }
      catch(Exception exception)
      {
        // A handler exception goes to the base unhandled-exception handler, labelled with the
        // event name if it is thrown onward.
        if (!super.raiseUnhandledException(exception))
        {
          AsyncException.asyncThrow(exception,
            StringExtensions.format("Client -> {0}", eventName));
        }
      }
    }
  }

  /**
   * <p>Raises all forced unbinds.</p>
   * <p>This is an internal helper method.</p>
   */
  private void raiseForcedUnbinds(final BaseInputArgs inputArgs, final ClientResponseArgs responseArgs) throws Exception
  {
    //region Raise forced unbinds.

    ArrayList<UnbindArgs> unbinds = new ArrayList<UnbindArgs>();

    // Builds one UnbindArgs per bound record under the lock, then raises the events after
    // releasing it, so handlers run without the lock held.
    synchronized(_boundRecordsLock)
    {
      for (String key : HashMapExtensions.getKeys(_boundRecords))
      {
        // Each forced unbind covers exactly one record.
        UnbindArgs item = new UnbindArgs(new Record[] { HashMapExtensions.getItem(_boundRecords).get(key) });

        // URL, sync and retry flags are copied from the disconnect or connect args that triggered
        // it; nothing is sent.
        item.setRequestUrl(inputArgs.getRequestUrl());

        item.setSynchronous(inputArgs.getSynchronous());

        item.setIsRetry(inputArgs.getIsRetry());

        item.setExtensions(getExtensions(responseArgs.getResponse(), inputArgs));

        item.setDynamicProperties(inputArgs.getDynamicProperties());

        unbinds.add(item);
      }
    }

    // Only success and complete are raised, both with forced true; no failure or end event exists
    // for forced unbinds.
    for (UnbindArgs unbindArgs : unbinds)
    {
      raiseUnbindSuccess(unbindArgs, responseArgs, true);

      raiseUnbindComplete(unbindArgs, responseArgs, true);
    }

    //endregion
  }

  /**
   * <p>Raises all forced unsubscribes.</p>
   * <p>This is an internal helper method.</p>
   */
  private void raiseForcedUnsubscribes(final BaseInputArgs inputArgs, final ClientResponseArgs responseArgs) throws Exception
  {
    //region Raise forced unsubscribes.

    ArrayList<UnsubscribeArgs> unsubscribes = new ArrayList<UnsubscribeArgs>();

    // Builds one UnsubscribeArgs per channel per tag, so a channel under two tags produces two
    // forced unsubscribes.
    synchronized(_subscribedChannelsLock)
    {
      for (String key : HashMapExtensions.getKeys(_subscribedChannels))
      {
        for (String channel : HashMapExtensions.getItem(_subscribedChannels).get(key))
        {
          // The tag from the map is passed through, so handlers can tell the subscriptions apart.
          UnsubscribeArgs item = new UnsubscribeArgs(new String[] { channel }, key);

          item.setRequestUrl(inputArgs.getRequestUrl());

          item.setSynchronous(inputArgs.getSynchronous());

          item.setIsRetry(inputArgs.getIsRetry());

          item.setExtensions(getExtensions(responseArgs.getResponse(), inputArgs));

          item.setDynamicProperties(inputArgs.getDynamicProperties());

          unsubscribes.add(item);
        }
      }
    }

    // Raised outside the lock; success comes before complete, both with forced true.
    for (UnsubscribeArgs unsubscribeArgs : unsubscribes)
    {
      raiseUnsubscribeSuccess(unsubscribeArgs, responseArgs, true);

      raiseUnsubscribeComplete(unsubscribeArgs, responseArgs, true);
    }

    //endregion
  }

  /**
   * <p>Raises a function and returns its value.</p>
   * <p>This is an internal helper method.</p>
   */
  private <T, R> R raiseFunction(final SingleFunction<T, R> callback, final T args, final String source) throws Exception
  {
    // Counted variant: the thread counter brackets the function call.
    return this.raiseFunctionManual(callback, args, source, false);
  }

  /**
   * <p>Raises a function and returns its value, optionally with manual thread management.</p>
   * <p>This is an internal helper method.</p>
   */
  private <T, R> R raiseFunctionManual(final SingleFunction<T, R> callback, final T args, final String source, final boolean manualThreadManagement) throws Exception
  {
    // Manual mode skips the thread counter, as in raiseActionManual.
    if (manualThreadManagement)
    {
      try
      {
        return callback.invoke(args);
      }
      catch (Exception exception)
      {
        if (!super.raiseUnhandledException(exception))
        {
          AsyncException.asyncThrow(exception, source);
        }

        // Null stands in for the result when the function throws, which processServerAction turns
        // into its missing-callback error.
        return null;
      }
    }
    else
    {
      final String threadId = getThreadId();

      // Counted so that code run by OnServerSubscribe sees inCallback as true.
      preRaise(threadId);

      try
      {
        return callback.invoke(args);
      }
      catch (Exception exception)
      {
        if (!super.raiseUnhandledException(exception))
        {
          AsyncException.asyncThrow(exception, source);
        }

        return null;
      }
      finally
      {
        postRaise(threadId);
      }
    }
  }

  /**
   * <p>Raises a complete event for the current notify.</p>
   * <p>This is an internal helper method.</p>
   */
  private void raiseNotifyComplete(final NotifyArgs notifyArgs, final ClientResponseArgs responseArgs) throws Exception
  {
    //region Raise the complete event.

    final NotifyCompleteArgs newArgs = new NotifyCompleteArgs();

    newArgs.setExtensions(getExtensions(responseArgs.getResponse(), notifyArgs));

    newArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));

    newArgs.setClient(this);

    newArgs.setDynamicProperties(notifyArgs.getDynamicProperties());

    final SingleAction<NotifyCompleteArgs> onNotifyComplete = _onNotifyComplete;

    if (onNotifyComplete != null)
    {
      raiseAction(onNotifyComplete, newArgs, "Client -> OnNotifyComplete");
    }

    if (notifyArgs.getOnComplete() != null)
    {
      raiseAction(notifyArgs.getOnComplete(),
        newArgs,
        "Client -> Notify -> OnComplete");
    }

    //endregion
  }

  /**
   * <p>Raises the notify delivery event using the specified parameters and returns the reconnect-after value.</p>
   * <p>This is an internal helper method.</p>
   */
  private int raiseNotifyDelivery(final SingleAction<NotifyReceiveArgs> onReceive, final Message response, final int reconnectAfter) throws Exception
  {
    // The reconnect value goes in on the args; a handler may change it, and the changed value is
    // returned.
    final NotifyReceiveArgs newArgs = new NotifyReceiveArgs(response.__dataJson,
      response.__dataBytes,
      _connectionType,
      reconnectAfter);

    newArgs.setExtensions(response.getExtensions());

    newArgs.setTimestamp(getTimestamp(response));

    newArgs.setClient(this);

    // Manual mode, because streamCallback already counted the thread for the whole batch.
    if (onReceive != null)
    {
      raiseActionManual(onReceive, newArgs, "Client -> OnNotify", true);
    }

    // Returns the handler's reconnect value, or the input unchanged if the handler left it alone.
    return newArgs.getReconnectAfter();
  }

  /**
   * <p>Raises a failure event for the current notify.</p>
   * <p>This is an internal helper method.</p>
   */
  private boolean raiseNotifyFailure(final NotifyArgs notifyArgs, final ClientResponseArgs responseArgs, boolean retry) throws Exception
  {
    //region Raise the failure event.

    final NotifyFailureArgs newArgs = new NotifyFailureArgs();

    // Reply data wins when present; a failed send reports the data that was sent.
    newArgs.__dataJson = getDataJsonForNotify(responseArgs.getResponse(), notifyArgs);
    newArgs.__dataBytes = getDataBytesForNotify(responseArgs.getResponse(), notifyArgs);

    newArgs.setException(responseArgs.getException());

    newArgs.setExtensions(getExtensions(responseArgs.getResponse(), notifyArgs));

    newArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));

    newArgs.setClient(this);

    newArgs.setDynamicProperties(notifyArgs.getDynamicProperties());

    final SingleAction<NotifyFailureArgs> onNotifyFailure = _onNotifyFailure;

    if (onNotifyFailure != null)
    {
      raiseAction(onNotifyFailure, newArgs, "Client -> OnNotifyFailure");
    }

    if (notifyArgs.getOnFailure() != null)
    {
      retry = raiseRetriable(notifyArgs.getOnFailure(),
        retry,
        newArgs,
        "Client -> Notify -> OnFailure");
    }

    return retry;

    //endregion
  }

  /**
   * <p>Raises a success event for the current notify.</p>
   * <p>This is an internal helper method.</p>
   */
  private void raiseNotifySuccess(final NotifyArgs notifyArgs, final ClientResponseArgs responseArgs) throws Exception
  {
    //region Raise the success event.

    final NotifySuccessArgs newArgs = new NotifySuccessArgs();

    newArgs.__dataJson = getDataJsonForNotify(responseArgs.getResponse(), notifyArgs);
    newArgs.__dataBytes = getDataBytesForNotify(responseArgs.getResponse(), notifyArgs);

    newArgs.setExtensions(getExtensions(responseArgs.getResponse(), notifyArgs));

    newArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));

    newArgs.setClient(this);

    newArgs.setDynamicProperties(notifyArgs.getDynamicProperties());

    final SingleAction<NotifySuccessArgs> onNotifySuccess = _onNotifySuccess;

    if (onNotifySuccess != null)
    {
      raiseAction(onNotifySuccess, newArgs, "Client -> OnNotifySuccess");
    }

    if (notifyArgs.getOnSuccess() != null)
    {
      raiseAction(notifyArgs.getOnSuccess(),
        newArgs,
        "Client -> Notify -> OnSuccess");
    }

    //endregion
  }

  /**
   * <p>Raises a complete event for the current publish.</p>
   * <p>This is an internal helper method.</p>
   */
  private void raisePublishComplete(final PublishArgs publishArgs, final ClientResponseArgs responseArgs) throws Exception
  {
    //region Raise the complete event.

    final PublishCompleteArgs newArgs = new PublishCompleteArgs();

    newArgs.setExtensions(getExtensions(responseArgs.getResponse(), publishArgs));

    newArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));

    newArgs.setClient(this);

    newArgs.setDynamicProperties(publishArgs.getDynamicProperties());

    final SingleAction<PublishCompleteArgs> onPublishComplete = _onPublishComplete;

    if (onPublishComplete != null)
    {
      raiseAction(onPublishComplete, newArgs, "Client -> OnPublishComplete");
    }

    if (publishArgs.getOnComplete() != null)
    {
      raiseAction(publishArgs.getOnComplete(),
        newArgs,
        "Client -> Publish -> OnComplete");
    }

    //endregion
  }

  /**
   * <p>Raises a failure event for the current publish.</p>
   * <p>This is an internal helper method.</p>
   */
  private boolean raisePublishFailure(final PublishArgs publishArgs, final ClientResponseArgs responseArgs, boolean retry) throws Exception
  {
    //region Raise the failure event.

    final PublishFailureArgs newArgs = new PublishFailureArgs();

    // Channel, JSON and bytes each fall back to the call's values independently, so a reply may
    // supply only some of them.
    newArgs.__channel = getChannelForPublish(responseArgs.getResponse(), publishArgs);
    newArgs.__dataJson = getDataJsonForPublish(responseArgs.getResponse(), publishArgs);
    newArgs.__dataBytes = getDataBytesForPublish(responseArgs.getResponse(), publishArgs);

    newArgs.setException(responseArgs.getException());

    newArgs.setExtensions(getExtensions(responseArgs.getResponse(), publishArgs));

    newArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));

    newArgs.setClient(this);

    newArgs.setDynamicProperties(publishArgs.getDynamicProperties());

    final SingleAction<PublishFailureArgs> onPublishFailure = _onPublishFailure;

    if (onPublishFailure != null)
    {
      raiseAction(onPublishFailure, newArgs, "Client -> OnPublishFailure");
    }

    if (publishArgs.getOnFailure() != null)
    {
      retry = raiseRetriable(publishArgs.getOnFailure(),
        retry,
        newArgs,
        "Client -> Publish -> OnFailure");
    }

    return retry;

    //endregion
  }

  /**
   * <p>Raises a success event for the current publish.</p>
   * <p>This is an internal helper method.</p>
   */
  private void raisePublishSuccess(final PublishArgs publishArgs, final ClientResponseArgs responseArgs) throws Exception
  {
    //region Raise the success event.

    final PublishSuccessArgs newArgs = new PublishSuccessArgs();

    newArgs.__channel = getChannelForPublish(responseArgs.getResponse(), publishArgs);
    newArgs.__dataJson = getDataJsonForPublish(responseArgs.getResponse(), publishArgs);
    newArgs.__dataBytes = getDataBytesForPublish(responseArgs.getResponse(), publishArgs);

    newArgs.setExtensions(getExtensions(responseArgs.getResponse(), publishArgs));

    newArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));

    newArgs.setClient(this);

    newArgs.setDynamicProperties(publishArgs.getDynamicProperties());

    final SingleAction<PublishSuccessArgs> onPublishSuccess = _onPublishSuccess;

    if (onPublishSuccess != null)
    {
      raiseAction(onPublishSuccess, newArgs, "Client -> OnPublishSuccess");
    }

    if (publishArgs.getOnSuccess() != null)
    {
      raiseAction(publishArgs.getOnSuccess(),
        newArgs,
        "Client -> Publish -> OnSuccess");
    }

    //endregion
  }

  /**
   * <p>Raises a request event.</p>
   * <p>This is an internal helper method.</p>
   */
  private <T extends BaseClientRequestEventArgs> boolean raiseRequestEvent(final DoubleAction<Client, T> eventMethod, final T args, final String eventName) throws Exception
  {
    // Returns true unless some handler set Cancel; with no handler set, the request always
    // proceeds.
    raiseEvent(eventMethod, args, eventName);

    // The args object is the one the handlers saw, so a Cancel set by any chained handler stops
    // the request.
    return !args.getCancel();
  }

  /**
   * <p>Raises a response event.</p>
   * <p>This is an internal helper method.</p>
   */
  private <T extends BaseClientResponseEventArgs> void raiseResponseEvent(final DoubleAction<Client, T> eventMethod, final T args, final String eventName, final ClientResponseArgs responseArgs) throws Exception
  {
    // Response handlers see the raw exception and reply before any failure or success handling.
    args.setException(responseArgs.getException());

    args.setResponse(responseArgs.getResponse());

    raiseEvent(eventMethod, args, eventName);
  }

  /**
   * <p>Raises a retriable event.</p>
   * <p>This is an internal helper method.</p>
   */
  private <T extends BaseFailureArgs> boolean raiseRetriable(final SingleAction<T> callback, boolean retry, final T args, final String source) throws Exception
  {
    // The default goes in first and the handler's final value is returned. Seeding false and
    // having the handler set true gives true.
    args.setRetry(retry);

    raiseAction(callback, args, source);

    // The value is read after the handler ran, so a handler that does not touch Retry keeps the
    // default.
    return args.getRetry();
  }

  /**
   * <p>Raises a send exception.</p>
   * <p>This is an internal helper method.</p>
   */
  private void raiseSendException(final ClientSendState state, final Exception exception)
  {
    // Fails every request in the batch with the same exception; each gets its own response args
    // with its own dynamic properties.
    for (final ClientRequest request : state.getRequests())
    {
      final ClientResponseArgs response = new ClientResponseArgs();

      response.setDynamicProperties(request.getDynamicProperties());

      response.setException(exception);

      // Callbacks run directly; each per-operation callback catches its own errors, so one failure
      // does not stop the rest.
      request.getCallback().invoke(response);
    }
  }

  /**
   * <p>Raises the ServerBind event using the specified parameters.</p>
   * <p>This is an internal helper method.</p>
   */
  private void raiseServerBind(final Message serverAction) throws Exception
  {
    // Local copy for the same reason as the other raise methods; args are built only when a
    // handler exists.
    final SingleAction<ServerBindArgs> onServerBind = _onServerBind;

    if (onServerBind != null)
    {
      final ServerBindArgs args = new ServerBindArgs();

      args.__records = serverAction.getRecords();

      args.setExtensions(serverAction.getExtensions());

      args.setTimestamp(serverAction.getTimestamp());

      args.setClient(this);

      raiseAction(onServerBind, args, "Client -> OnServerBind");
    }
  }

  /**
   * <p>Raises the ServerSubscribe event using the specified parameters.</p>
   * <p>This is an internal helper method.</p>
   */
  private SingleAction<SubscribeReceiveArgs> raiseServerSubscribe(final Message serverAction) throws Exception
  {
    // With no handler this returns null, so a server subscribe then fails in processServerAction.
    final SingleFunction<ServerSubscribeArgs, SingleAction<SubscribeReceiveArgs>> onServerSubscribe = _onServerSubscribe;

    if (onServerSubscribe != null)
    {
      final ServerSubscribeArgs args = new ServerSubscribeArgs();

      args.__channels = serverAction.getChannels();

      args.setExtensions(serverAction.getExtensions());

      args.setTimestamp(serverAction.getTimestamp());

      args.setClient(this);

      // The function's return value becomes the receive callback registered for the server's
      // channels.
      return raiseFunction(onServerSubscribe, args, "Client -> OnServerSubscribe");
    }
    else
    {
      // No handler means no callback to register.
      return null;
    }
  }

    private void raiseServerUnbind(Message serverAction) throws Exception
    {
        // Raised after the records were removed; args are built only when a handler exists.
        SingleAction<ServerUnbindArgs> onServerUnbind = _onServerUnbind;
        if (onServerUnbind != null)
        {
            ServerUnbindArgs args = new ServerUnbindArgs();
            args.__records = serverAction.getRecords();
            args.setExtensions(serverAction.getExtensions());
            args.setTimestamp(serverAction.getTimestamp());
            args.setClient(this);
            raiseAction(onServerUnbind, args, "Client -> OnServerUnbind");
        }
    }

    private void raiseServerUnsubscribe(Message serverAction) throws Exception
    {
        // Raised after the channel list is updated and before receivers are removed.
        SingleAction<ServerUnsubscribeArgs> onServerUnsubscribe = _onServerUnsubscribe;
        if (onServerUnsubscribe != null)
        {
            ServerUnsubscribeArgs args = new ServerUnsubscribeArgs();
            args.__channels = serverAction.getChannels();
            args.setExtensions(serverAction.getExtensions());
            args.setTimestamp(serverAction.getTimestamp());
            args.setClient(this);
            raiseAction(onServerUnsubscribe, args, "Client -> OnServerUnsubscribe");
        }
    }

    private void raiseServiceComplete(ServiceArgs serviceArgs, ClientResponseArgs responseArgs) throws Exception
    {
        // Complete runs for every outcome, so it carries no exception.
        ServiceCompleteArgs builtArgs = new ServiceCompleteArgs();
        builtArgs.setExtensions(getExtensions(responseArgs.getResponse(), serviceArgs));
        builtArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));
        builtArgs.setClient(this);
        builtArgs.setDynamicProperties(serviceArgs.getDynamicProperties());
        
        SingleAction<ServiceCompleteArgs> onServiceComplete = _onServiceComplete;
        if (onServiceComplete != null)
        {
            raiseAction(onServiceComplete, builtArgs, "Client -> OnServiceComplete");
        }
        if (serviceArgs.getOnComplete() != null)
        {
            raiseAction(serviceArgs.getOnComplete(), builtArgs, "Client -> Service -> OnComplete");
        }
    }

    private boolean raiseServiceFailure(ServiceArgs serviceArgs, ClientResponseArgs responseArgs, boolean retry) throws Exception
    {
        ServiceFailureArgs builtArgs = new ServiceFailureArgs();
        // Channel, JSON and bytes follow the same reply-first fallback as publish.
        builtArgs.__channel = getChannelForService(responseArgs.getResponse(), serviceArgs);
        builtArgs.__dataJson = getDataJsonForService(responseArgs.getResponse(), serviceArgs);
        builtArgs.__dataBytes = getDataBytesForService(responseArgs.getResponse(), serviceArgs);
        builtArgs.setException(responseArgs.getException());
        builtArgs.setExtensions(getExtensions(responseArgs.getResponse(), serviceArgs));
        builtArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));
        builtArgs.setClient(this);
        builtArgs.setDynamicProperties(serviceArgs.getDynamicProperties());
        
        SingleAction<ServiceFailureArgs> onServiceFailure = _onServiceFailure;
        if (onServiceFailure != null)
        {
            raiseAction(onServiceFailure, builtArgs, "Client -> OnServiceFailure");
        }
        if (serviceArgs.getOnFailure() != null)
        {
            // Only the call's OnFailure can turn the retry on.
            retry = raiseRetriable(serviceArgs.getOnFailure(), retry, builtArgs, "Client -> Service -> OnFailure");
        }
        return retry;
    }

    private void raiseServiceSuccess(ServiceArgs serviceArgs, ClientResponseArgs responseArgs) throws Exception
    {
        ServiceSuccessArgs builtArgs = new ServiceSuccessArgs();
        builtArgs.__channel = getChannelForService(responseArgs.getResponse(), serviceArgs);
        builtArgs.__dataJson = getDataJsonForService(responseArgs.getResponse(), serviceArgs);
        builtArgs.__dataBytes = getDataBytesForService(responseArgs.getResponse(), serviceArgs);
        builtArgs.setExtensions(getExtensions(responseArgs.getResponse(), serviceArgs));
        builtArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));
        builtArgs.setClient(this);
        builtArgs.setDynamicProperties(serviceArgs.getDynamicProperties());
        
        SingleAction<ServiceSuccessArgs> onServiceSuccess = _onServiceSuccess;
        if (onServiceSuccess != null)
        {
            raiseAction(onServiceSuccess, builtArgs, "Client -> OnServiceSuccess");
        }
        if (serviceArgs.getOnSuccess() != null)
        {
            raiseAction(serviceArgs.getOnSuccess(), builtArgs, "Client -> Service -> OnSuccess");
        }
    }

    private ConnectArgs raiseStreamFailure(ConnectArgs connectArgs, ClientResponseArgs responseArgs) throws Exception
    {
        // Stream failures have no request of their own; the connect args supply properties and
        // fallback extensions.
        StreamFailureArgs builtArgs = new StreamFailureArgs();
        builtArgs.setException(responseArgs.getException());
        builtArgs.setExtensions(getExtensions(responseArgs.getResponse(), connectArgs));
        builtArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));
        builtArgs.setClient(this);
        // Handlers may replace the connect args on these args to change what the reconnect uses.
        builtArgs.setConnectArgs(connectArgs);
        builtArgs.setDynamicProperties(connectArgs.getDynamicProperties());
        
        SingleAction<StreamFailureArgs> onStreamFailure = _onStreamFailure;
        if (onStreamFailure != null)
        {
            raiseAction(onStreamFailure, builtArgs, "Client -> OnStreamFailure");
        }
        // The per-call handler runs after the client-wide one and can override its choice of args.
        if (connectArgs.getOnStreamFailure() != null)
        {
            raiseAction(connectArgs.getOnStreamFailure(), builtArgs, "Client -> Connect -> OnStreamFailure");
        }
        // streamCallback falls back to the original args when a handler set this to null.
        return builtArgs.getConnectArgs();
    }

    private void raiseSubscribeComplete(SubscribeArgs subscribeArgs, ClientResponseArgs responseArgs) throws Exception
    {
        // Complete is raised on both paths, so IsResubscribe is reported even for failures.
        SubscribeCompleteArgs builtArgs = new SubscribeCompleteArgs();
        builtArgs.setExtensions(getExtensions(responseArgs.getResponse(), subscribeArgs));
        builtArgs.setIsResubscribe(subscribeArgs.getIsResubscribe());
        builtArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));
        builtArgs.setClient(this);
        builtArgs.setDynamicProperties(subscribeArgs.getDynamicProperties());
        
        SingleAction<SubscribeCompleteArgs> onSubscribeComplete = _onSubscribeComplete;
        if (onSubscribeComplete != null)
        {
            raiseAction(onSubscribeComplete, builtArgs, "Client -> OnSubscribeComplete");
        }
        if (subscribeArgs.getOnComplete() != null)
        {
            raiseAction(subscribeArgs.getOnComplete(), builtArgs, "Client -> Subscribe -> OnComplete");
        }
    }

    private int raiseSubscribeDelivery(SingleAction<SubscribeReceiveArgs> onReceive, HashMap<String, Object> dynamicProperties, Message response, int reconnectAfter) throws Exception
    {
        // The channel comes from the message's meta channel, and the reconnect value starts at the
        // caller's value.
        SubscribeReceiveArgs builtArgs = new SubscribeReceiveArgs(response.getBayeuxChannel(), response.__dataJson, response.__dataBytes, _connectionType, reconnectAfter);
        builtArgs.setExtensions(response.getExtensions());
        builtArgs.setTimestamp(getTimestamp(response));
        builtArgs.setClient(this);
        // Properties come from the subscription; custom receivers pass an empty map.
        builtArgs.setDynamicProperties(dynamicProperties);
        
        if (onReceive != null)
        {
            raiseActionManual(onReceive, builtArgs, "Client -> Subscribe -> OnReceive", true);
        }
        // The handler's reconnect value feeds the next delivery and, at the end of a batch,
        // restream.
        return builtArgs.getReconnectAfter();
    }

    private boolean raiseSubscribeFailure(SubscribeArgs subscribeArgs, ClientResponseArgs responseArgs, boolean retry) throws Exception
    {
        SubscribeFailureArgs builtArgs = new SubscribeFailureArgs();
        // Reply channels win when present; otherwise the requested channels are reported.
        builtArgs.__channels = getChannelsForSubscribe(responseArgs.getResponse(), subscribeArgs);
        builtArgs.setException(responseArgs.getException());
        builtArgs.setExtensions(getExtensions(responseArgs.getResponse(), subscribeArgs));
        builtArgs.setIsResubscribe(subscribeArgs.getIsResubscribe());
        builtArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));
        builtArgs.setClient(this);
        builtArgs.setDynamicProperties(subscribeArgs.getDynamicProperties());
        
        SingleAction<SubscribeFailureArgs> onSubscribeFailure = _onSubscribeFailure;
        if (onSubscribeFailure != null)
        {
            raiseAction(onSubscribeFailure, builtArgs, "Client -> OnSubscribeFailure");
        }
        if (subscribeArgs.getOnFailure() != null)
        {
            retry = raiseRetriable(subscribeArgs.getOnFailure(), retry, builtArgs, "Client -> Subscribe -> OnFailure");
        }
        return retry;
    }

    private void raiseSubscribeSuccess(SubscribeArgs subscribeArgs, ClientResponseArgs responseArgs) throws Exception
    {
        SubscribeSuccessArgs builtArgs = new SubscribeSuccessArgs();
        builtArgs.__channels = getChannelsForSubscribe(responseArgs.getResponse(), subscribeArgs);
        builtArgs.setExtensions(getExtensions(responseArgs.getResponse(), subscribeArgs));
        builtArgs.setIsResubscribe(subscribeArgs.getIsResubscribe());
        builtArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));
        builtArgs.setClient(this);
        builtArgs.setDynamicProperties(subscribeArgs.getDynamicProperties());
        
        SingleAction<SubscribeSuccessArgs> onSubscribeSuccess = _onSubscribeSuccess;
        if (onSubscribeSuccess != null)
        {
            raiseAction(onSubscribeSuccess, builtArgs, "Client -> OnSubscribeSuccess");
        }
        if (subscribeArgs.getOnSuccess() != null)
        {
            raiseAction(subscribeArgs.getOnSuccess(), builtArgs, "Client -> Subscribe -> OnSuccess");
        }
    }

    private void raiseUnbindComplete(UnbindArgs unbindArgs, ClientResponseArgs responseArgs, boolean forced) throws Exception
    {
        UnbindCompleteArgs builtArgs = new UnbindCompleteArgs();
        builtArgs.setExtensions(getExtensions(responseArgs.getResponse(), unbindArgs));
        builtArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));
        builtArgs.setClient(this);
        builtArgs.setDynamicProperties(unbindArgs.getDynamicProperties());
        // Forced is true only for forced unbinds raised during disconnect and reconnect.
        builtArgs.__forced = forced;
        
        SingleAction<UnbindCompleteArgs> onUnbindComplete = _onUnbindComplete;
        if (onUnbindComplete != null)
        {
            raiseAction(onUnbindComplete, builtArgs, "Client -> OnUnbindComplete");
        }
        if (unbindArgs.getOnComplete() != null)
        {
            raiseAction(unbindArgs.getOnComplete(), builtArgs, "Client -> Unbind -> OnComplete");
        }
    }

    private boolean raiseUnbindFailure(UnbindArgs unbindArgs, ClientResponseArgs responseArgs, boolean retry) throws Exception
    {
        UnbindFailureArgs builtArgs = new UnbindFailureArgs();
        // Reply records are preferred, with the call's records as the fallback.
        builtArgs.__records = getRecordsForUnbind(responseArgs.getResponse(), unbindArgs);
        builtArgs.setException(responseArgs.getException());
        builtArgs.setExtensions(getExtensions(responseArgs.getResponse(), unbindArgs));
        builtArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));
        builtArgs.setClient(this);
        builtArgs.setDynamicProperties(unbindArgs.getDynamicProperties());
        
        SingleAction<UnbindFailureArgs> onUnbindFailure = _onUnbindFailure;
        if (onUnbindFailure != null)
        {
            raiseAction(onUnbindFailure, builtArgs, "Client -> OnUnbindFailure");
        }
        if (unbindArgs.getOnFailure() != null)
        {
            retry = raiseRetriable(unbindArgs.getOnFailure(), retry, builtArgs, "Client -> Unbind -> OnFailure");
        }
        return retry;
    }

    private void raiseUnbindSuccess(UnbindArgs unbindArgs, ClientResponseArgs responseArgs, boolean forced) throws Exception
    {
        UnbindSuccessArgs builtArgs = new UnbindSuccessArgs();
        builtArgs.__records = getRecordsForUnbind(responseArgs.getResponse(), unbindArgs);
        builtArgs.setExtensions(getExtensions(responseArgs.getResponse(), unbindArgs));
        builtArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));
        builtArgs.setClient(this);
        builtArgs.setDynamicProperties(unbindArgs.getDynamicProperties());
        // Forced success args come from raiseForcedUnbinds; server-confirmed ones pass false.
        builtArgs.__forced = forced;
        
        SingleAction<UnbindSuccessArgs> onUnbindSuccess = _onUnbindSuccess;
        if (onUnbindSuccess != null)
        {
            raiseAction(onUnbindSuccess, builtArgs, "Client -> OnUnbindSuccess");
        }
        if (unbindArgs.getOnSuccess() != null)
        {
            raiseAction(unbindArgs.getOnSuccess(), builtArgs, "Client -> Unbind -> OnSuccess");
        }
    }

    private void raiseUnsubscribeComplete(UnsubscribeArgs unsubscribeArgs, ClientResponseArgs responseArgs, boolean forced) throws Exception
    {
        UnsubscribeCompleteArgs builtArgs = new UnsubscribeCompleteArgs();
        builtArgs.setExtensions(getExtensions(responseArgs.getResponse(), unsubscribeArgs));
        builtArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));
        builtArgs.setClient(this);
        builtArgs.setDynamicProperties(unsubscribeArgs.getDynamicProperties());
        // Forced is true only for forced unsubscribes raised during disconnect and reconnect.
        builtArgs.__forced = forced;
        
        SingleAction<UnsubscribeCompleteArgs> onUnsubscribeComplete = _onUnsubscribeComplete;
        if (onUnsubscribeComplete != null)
        {
            raiseAction(onUnsubscribeComplete, builtArgs, "Client -> OnUnsubscribeComplete");
        }
        if (unsubscribeArgs.getOnComplete() != null)
        {
            raiseAction(unsubscribeArgs.getOnComplete(), builtArgs, "Client -> Unsubscribe -> OnComplete");
        }
    }

    private boolean raiseUnsubscribeFailure(UnsubscribeArgs unsubscribeArgs, ClientResponseArgs responseArgs, boolean retry) throws Exception
    {
        UnsubscribeFailureArgs builtArgs = new UnsubscribeFailureArgs();
        // Reply channels win when present, as in getChannelsForUnsubscribe.
        builtArgs.__channels = getChannelsForUnsubscribe(responseArgs.getResponse(), unsubscribeArgs);
        builtArgs.setException(responseArgs.getException());
        builtArgs.setExtensions(getExtensions(responseArgs.getResponse(), unsubscribeArgs));
        builtArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));
        builtArgs.setClient(this);
        builtArgs.setDynamicProperties(unsubscribeArgs.getDynamicProperties());
        
        SingleAction<UnsubscribeFailureArgs> onUnsubscribeFailure = _onUnsubscribeFailure;
        if (onUnsubscribeFailure != null)
        {
            raiseAction(onUnsubscribeFailure, builtArgs, "Client -> OnUnsubscribeFailure");
        }
        if (unsubscribeArgs.getOnFailure() != null)
        {
            retry = raiseRetriable(unsubscribeArgs.getOnFailure(), retry, builtArgs, "Client -> Unsubscribe -> OnFailure");
        }
        return retry;
    }

    private void raiseUnsubscribeSuccess(UnsubscribeArgs unsubscribeArgs, ClientResponseArgs responseArgs, boolean forced) throws Exception
    {
        UnsubscribeSuccessArgs builtArgs = new UnsubscribeSuccessArgs();
        builtArgs.__channels = getChannelsForUnsubscribe(responseArgs.getResponse(), unsubscribeArgs);
        builtArgs.setExtensions(getExtensions(responseArgs.getResponse(), unsubscribeArgs));
        builtArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));
        builtArgs.setClient(this);
        builtArgs.setDynamicProperties(unsubscribeArgs.getDynamicProperties());
        builtArgs.__forced = forced;
        
        SingleAction<UnsubscribeSuccessArgs> onUnsubscribeSuccess = _onUnsubscribeSuccess;
        if (onUnsubscribeSuccess != null)
        {
            raiseAction(onUnsubscribeSuccess, builtArgs, "Client -> OnUnsubscribeSuccess");
        }
        if (unsubscribeArgs.getOnSuccess() != null)
        {
            raiseAction(unsubscribeArgs.getOnSuccess(), builtArgs, "Client -> Unsubscribe -> OnSuccess");
        }
    }

    private int receiveMessage(Message message, int reconnectAfter) throws Exception
    {
        // Routes one received message and returns the reconnect value after all the handlers it
        // reached.
        String bayeuxChannel = message.getBayeuxChannel();
        if ("/meta/notify".equals(bayeuxChannel))
        {
            String tag = message.getTag();
            // Notifications tagged "fm.server" carry a server action as JSON in their data instead
            // of user data.
            if ("fm.server".equals(tag))
            {
                // The action is parsed and applied; a server subscribe without a callback throws
                // out of this method.
                Message serverAction = Message.fromJson(message.getDataJson());
                reconnectAfter = processServerAction(serverAction, reconnectAfter);
            }
            else
            {
                // Other notifications go to OnNotify only; with no handler they are dropped, not
                // held as pending.
                SingleAction<NotifyReceiveArgs> onNotify = _onNotify;
                if (onNotify != null)
                {
                    reconnectAfter = raiseNotifyDelivery(onNotify, message, reconnectAfter);
                }
            }
            return reconnectAfter;
        }

        // These two lists run in parallel: entry i of the properties list belongs to receiver i.
        ArrayList<SingleAction<SubscribeReceiveArgs>> list = new ArrayList<SingleAction<SubscribeReceiveArgs>>();
        ArrayList<HashMap<String, Object>> propertiesList = new ArrayList<HashMap<String, Object>>();
        synchronized (_customOnReceivesLock)
        {
            // Gather all receivers (custom).
            for (String outerKey : HashMapExtensions.getKeys(_customOnReceives))
            {
                HashMap<String, SingleAction<SubscribeReceiveArgs>> dictionary = HashMapExtensions.getItem(_customOnReceives).get(outerKey);
                for (String innerKey : HashMapExtensions.getKeys(dictionary))
                {
                    // Channels are matched by exact string equality with the message's channel, in
                    // a null-safe way.
                    if (innerKey == null ? innerKey == message.getChannel() : innerKey.equals(message.getChannel()))
                    {
                        list.add(HashMapExtensions.getItem(dictionary).get(innerKey));
                        // Custom receivers get an empty property map, since they have no
                        // subscription properties.
                        propertiesList.add(new HashMap<String, Object>());
                    }
                }
            }
        }
        synchronized (_subscribedOnReceivesLock)
        {
            // Gather all receivers (subscribed).
            for (String outerKey : HashMapExtensions.getKeys(_subscribedOnReceives))
            {
                HashMap<String, SingleAction<SubscribeReceiveArgs>> dictionary = HashMapExtensions.getItem(_subscribedOnReceives).get(outerKey);
                for (String innerKey : HashMapExtensions.getKeys(dictionary))
                {
                    if (innerKey == null ? innerKey == message.getChannel() : innerKey.equals(message.getChannel()))
                    {
                        list.add(HashMapExtensions.getItem(dictionary).get(innerKey));
                        HashMap<String, Object> properties = null;
                        Holder<HashMap<String, Object>> propertiesHolder = new Holder<HashMap<String, Object>>(properties);
                        // Properties are looked up by the subscribe key of this channel and tag.
                        boolean hasProperties = HashMapExtensions.tryGetValue(_subscribedDynamicProperties, Client.getSubscribeKey(innerKey, outerKey), propertiesHolder);
                        properties = propertiesHolder.getValue();
                        // A missing entry becomes an empty map, so handlers always get a map.
                        properties = hasProperties ? properties : new HashMap<String, Object>();
                        propertiesList.add(properties);
                    }
                }
            }
            // Checked while still holding the subscribe lock, so a receiver registered
            // concurrently either is seen here or flushes this message from pending afterwards.
            if (ArrayListExtensions.getCount(list) == 0)
            {
                // No receivers found.  Save as a pending receive, if any are added later.
                ArrayList<Message> pending = null;
                Holder<ArrayList<Message>> pendingHolder = new Holder<ArrayList<Message>>(pending);
                boolean hasPending = HashMapExtensions.tryGetValue(_pendingReceives, message.getChannel(), pendingHolder);
                pending = pendingHolder.getValue();
                if (!hasPending)
                {
                    pending = new ArrayList<Message>();
                    // A channel's first unmatched message creates its pending list.
                    HashMapExtensions.getItem(_pendingReceives).put(message.getChannel(), pending);
                }

                // Held messages stay in arrival order and are delivered when a receiver for the
                // channel is added.
                pending.add(message);
                return reconnectAfter;
            }
        }

        // Delivery runs outside both locks, so handlers may subscribe or unsubscribe without
        // blocking other threads.
        for (int i = 0; i < ArrayListExtensions.getCount(list); i++)
        {
            SingleAction<SubscribeReceiveArgs> onReceive = ArrayListExtensions.getItem(list).get(i);
            HashMap<String, Object> dictionary = null;
            // Index guard; the lists grow together, so every receiver has a properties entry.
            if (i < ArrayListExtensions.getCount(propertiesList))
            {
                dictionary = ArrayListExtensions.getItem(propertiesList).get(i);
            }
            // Each receiver sees the reconnect value left by the previous one. If the first sets
            // 500, the second starts from 500.
            reconnectAfter = raiseSubscribeDelivery(onReceive, dictionary, message, reconnectAfter);
        }
        return reconnectAfter;
    }

	
	/**
	 * Tears down the local session state and starts a new connect with the same args, marked as a
	 * reconnect.
	 */
	private Client reconnect(ConnectArgs connectArgs, ClientResponseArgs responseArgs) throws Exception {
		// Forced events run first, so handlers see what is being dropped before the maps are
		// cleared.
		raiseForcedUnsubscribes(connectArgs, responseArgs);
		raiseForcedUnbinds(connectArgs, responseArgs);
		
		// Cleared under _stateLock with connected set to false, so streamCallback stops handling
		// stream replies.
		synchronized (_stateLock) {
			clearBoundRecords();
			clearSubscribedChannels();
			setIsConnected(false);
		}
		
		// Deactivates the queue, so new requests wait until the new stream activates it.
		synchronized (_queueLock) {
			_queueActivated = false;
		}
		
		// Marks the args, so connect events report IsReconnect; the same args object stays marked
		// afterwards.
		connectArgs.setIsReconnect(true);
		// The previous ids are sent with the handshake, which sends them only when both have
		// values.
		connectArgs.setLastClientId(new NullableGuid(getClientId()));
		connectArgs.setLastSessionId(new NullableGuid(getSessionId()));
		
		// The reconnect cache is left intact, so the next successful handshake replays binds and
		// subscribes.
		connect(connectArgs);
		
		return this;
	}
	

	/**
	 * Removes by key only; the record values in the array are not compared.
	 */
	private void removeBoundRecords(Record[] records) {
		synchronized (_boundRecordsLock) {
			for (Record record : records) {
				// Keys that are not bound are ignored.
				HashMapExtensions.remove(_boundRecords, record.getKey());
			}
		}
	}
	

	/**
	 * Each remove method unchains the given handler with Delegate.remove and reassigns the field
	 * without a lock.
	 */
	public void removeOnBindComplete(SingleAction<BindCompleteArgs> value) {
		_onBindComplete = (SingleAction<BindCompleteArgs>)Delegate.remove(_onBindComplete, value);
	}

	
	/**
	 * Static removes affect every client, the same way the static adds do.
	 */
	public static void removeOnBindEnd(DoubleAction<Client, ClientBindEndArgs> value) {
		_onBindEnd = (DoubleAction<Client, ClientBindEndArgs>)Delegate.remove(_onBindEnd, value);
	}
	

	public void removeOnBindFailure(SingleAction<BindFailureArgs> value) {
		_onBindFailure = (SingleAction<BindFailureArgs>)Delegate.remove(_onBindFailure, value);
	}

	
	public static void removeOnBindRequest(DoubleAction<Client, ClientBindRequestArgs> value) {
		_onBindRequest = (DoubleAction<Client, ClientBindRequestArgs>)Delegate.remove(_onBindRequest, value);
	}
	

	public static void removeOnBindResponse(DoubleAction<Client, ClientBindResponseArgs> value) {
		_onBindResponse = (DoubleAction<Client, ClientBindResponseArgs>)Delegate.remove(_onBindResponse, value);
	}

	
	public void removeOnBindSuccess(SingleAction<BindSuccessArgs> value) {
		_onBindSuccess = (SingleAction<BindSuccessArgs>)Delegate.remove(_onBindSuccess, value);
	}
	

	public void removeOnConnectComplete(SingleAction<ConnectCompleteArgs> value) {
		_onConnectComplete = (SingleAction<ConnectCompleteArgs>)Delegate.remove(_onConnectComplete, value);
	}

	
	public static void removeOnConnectEnd(DoubleAction<Client, ClientConnectEndArgs> value) {
		_onConnectEnd = (DoubleAction<Client, ClientConnectEndArgs>)Delegate.remove(_onConnectEnd, value);
	}
	

	public void removeOnConnectFailure(SingleAction<ConnectFailureArgs> value) {
		_onConnectFailure = (SingleAction<ConnectFailureArgs>)Delegate.remove(_onConnectFailure, value);
	}

	
	public static void removeOnConnectRequest(DoubleAction<Client, ClientConnectRequestArgs> value) {
		_onConnectRequest = (DoubleAction<Client, ClientConnectRequestArgs>)Delegate.remove(_onConnectRequest, value);
	}
	

	public static void removeOnConnectResponse(DoubleAction<Client, ClientConnectResponseArgs> value) {
		_onConnectResponse = (DoubleAction<Client, ClientConnectResponseArgs>)Delegate.remove(_onConnectResponse, value);
	}

	
	public void removeOnConnectSuccess(SingleAction<ConnectSuccessArgs> value) {
		_onConnectSuccess = (SingleAction<ConnectSuccessArgs>)Delegate.remove(_onConnectSuccess, value);
	}
	

	public void removeOnDisconnectComplete(SingleAction<DisconnectCompleteArgs> value) {
		_onDisconnectComplete = (SingleAction<DisconnectCompleteArgs>)Delegate.remove(_onDisconnectComplete, value);
	}

	
	public static void removeOnDisconnectEnd(DoubleAction<Client, ClientDisconnectEndArgs> value) {
		_onDisconnectEnd = (DoubleAction<Client, ClientDisconnectEndArgs>)Delegate.remove(_onDisconnectEnd, value);
	}
	

	public static void removeOnDisconnectRequest(DoubleAction<Client, ClientDisconnectRequestArgs> value) {
		_onDisconnectRequest = (DoubleAction<Client, ClientDisconnectRequestArgs>)Delegate.remove(_onDisconnectRequest, value);
	}

	
	public static void removeOnDisconnectResponse(DoubleAction<Client, ClientDisconnectResponseArgs> value) {
		_onDisconnectResponse = (DoubleAction<Client, ClientDisconnectResponseArgs>)Delegate.remove(_onDisconnectResponse, value);
	}
	

	public void removeOnNotify(SingleAction<NotifyReceiveArgs> value) {
		_onNotify = (SingleAction<NotifyReceiveArgs>)Delegate.remove(_onNotify, value);
	}

	
	public void removeOnNotifyComplete(SingleAction<NotifyCompleteArgs> value) {
		_onNotifyComplete = (SingleAction<NotifyCompleteArgs>)Delegate.remove(_onNotifyComplete, value);
	}
	

	public static void removeOnNotifyEnd(DoubleAction<Client, ClientNotifyEndArgs> value) {
		_onNotifyEnd = (DoubleAction<Client, ClientNotifyEndArgs>)Delegate.remove(_onNotifyEnd, value);
	}

	
	public void removeOnNotifyFailure(SingleAction<NotifyFailureArgs> value) {
		_onNotifyFailure = (SingleAction<NotifyFailureArgs>)Delegate.remove(_onNotifyFailure, value);
	}
	

	public static void removeOnNotifyRequest(DoubleAction<Client, ClientNotifyRequestArgs> value) {
		_onNotifyRequest = (DoubleAction<Client, ClientNotifyRequestArgs>)Delegate.remove(_onNotifyRequest, value);
	}

	
	public static void removeOnNotifyResponse(DoubleAction<Client, ClientNotifyResponseArgs> value) {
		_onNotifyResponse = (DoubleAction<Client, ClientNotifyResponseArgs>)Delegate.remove(_onNotifyResponse, value);
	}
	

	public void removeOnNotifySuccess(SingleAction<NotifySuccessArgs> value) {
		_onNotifySuccess = (SingleAction<NotifySuccessArgs>)Delegate.remove(_onNotifySuccess, value);
	}

	
	public void removeOnPublishComplete(SingleAction<PublishCompleteArgs> value) {
		_onPublishComplete = (SingleAction<PublishCompleteArgs>)Delegate.remove(_onPublishComplete, value);
	}
	

	public static void removeOnPublishEnd(DoubleAction<Client, ClientPublishEndArgs> value) {
		_onPublishEnd = (DoubleAction<Client, ClientPublishEndArgs>)Delegate.remove(_onPublishEnd, value);
	}

	
	public void removeOnPublishFailure(SingleAction<PublishFailureArgs> value) {
		_onPublishFailure = (SingleAction<PublishFailureArgs>)Delegate.remove(_onPublishFailure, value);
	}
	

	public static void removeOnPublishRequest(DoubleAction<Client, ClientPublishRequestArgs> value) {
		_onPublishRequest = (DoubleAction<Client, ClientPublishRequestArgs>)Delegate.remove(_onPublishRequest, value);
	}

	
	public static void removeOnPublishResponse(DoubleAction<Client, ClientPublishResponseArgs> value) {
		_onPublishResponse = (DoubleAction<Client, ClientPublishResponseArgs>)Delegate.remove(_onPublishResponse, value);
	}
	

	public void removeOnPublishSuccess(SingleAction<PublishSuccessArgs> value) {
		_onPublishSuccess = (SingleAction<PublishSuccessArgs>)Delegate.remove(_onPublishSuccess, value);
	}

	
	public void removeOnServerBind(SingleAction<ServerBindArgs> value) {
		_onServerBind = (SingleAction<ServerBindArgs>)Delegate.remove(_onServerBind, value);
	}
	

	public void removeOnServerSubscribe(SingleFunction<ServerSubscribeArgs, SingleAction<SubscribeReceiveArgs>> value) {
		_onServerSubscribe = (SingleFunction<ServerSubscribeArgs, SingleAction<SubscribeReceiveArgs>>)Delegate.remove(_onServerSubscribe, value);
	}

	
	public void removeOnServerUnbind(SingleAction<ServerUnbindArgs> value) {
		_onServerUnbind = (SingleAction<ServerUnbindArgs>)Delegate.remove(_onServerUnbind, value);
	}
	

	public void removeOnServerUnsubscribe(SingleAction<ServerUnsubscribeArgs> value) {
		_onServerUnsubscribe = (SingleAction<ServerUnsubscribeArgs>)Delegate.remove(_onServerUnsubscribe, value);
	}

	
	public void removeOnServiceComplete(SingleAction<ServiceCompleteArgs> value) {
		_onServiceComplete = (SingleAction<ServiceCompleteArgs>)Delegate.remove(_onServiceComplete, value);
	}
	

	public static void removeOnServiceEnd(DoubleAction<Client, ClientServiceEndArgs> value) {
		_onServiceEnd = (DoubleAction<Client, ClientServiceEndArgs>)Delegate.remove(_onServiceEnd, value);
	}

	
	public void removeOnServiceFailure(SingleAction<ServiceFailureArgs> value) {
		_onServiceFailure = (SingleAction<ServiceFailureArgs>)Delegate.remove(_onServiceFailure, value);
	}
	

	public static void removeOnServiceRequest(DoubleAction<Client, ClientServiceRequestArgs> value) {
		_onServiceRequest = (DoubleAction<Client, ClientServiceRequestArgs>)Delegate.remove(_onServiceRequest, value);
	}

	
	public static void removeOnServiceResponse(DoubleAction<Client, ClientServiceResponseArgs> value) {
		_onServiceResponse = (DoubleAction<Client, ClientServiceResponseArgs>)Delegate.remove(_onServiceResponse, value);
	}
	

	public void removeOnServiceSuccess(SingleAction<ServiceSuccessArgs> value) {
		_onServiceSuccess = (SingleAction<ServiceSuccessArgs>)Delegate.remove(_onServiceSuccess, value);
	}

	
	public void removeOnStreamFailure(SingleAction<StreamFailureArgs> value) {
		_onStreamFailure = (SingleAction<StreamFailureArgs>)Delegate.remove(_onStreamFailure, value);
	}
	

	public void removeOnSubscribeComplete(SingleAction<SubscribeCompleteArgs> value) {
		_onSubscribeComplete = (SingleAction<SubscribeCompleteArgs>)Delegate.remove(_onSubscribeComplete, value);
	}

	
	public static void removeOnSubscribeEnd(DoubleAction<Client, ClientSubscribeEndArgs> value) {
		_onSubscribeEnd = (DoubleAction<Client, ClientSubscribeEndArgs>)Delegate.remove(_onSubscribeEnd, value);
	}
	

	public void removeOnSubscribeFailure(SingleAction<SubscribeFailureArgs> value) {
		_onSubscribeFailure = (SingleAction<SubscribeFailureArgs>)Delegate.remove(_onSubscribeFailure, value);
	}

	
	public static void removeOnSubscribeRequest(DoubleAction<Client, ClientSubscribeRequestArgs> value) {
		_onSubscribeRequest = (DoubleAction<Client, ClientSubscribeRequestArgs>)Delegate.remove(_onSubscribeRequest, value);
	}
	

	public static void removeOnSubscribeResponse(DoubleAction<Client, ClientSubscribeResponseArgs> value) {
		_onSubscribeResponse = (DoubleAction<Client, ClientSubscribeResponseArgs>)Delegate.remove(_onSubscribeResponse, value);
	}

	
	public void removeOnSubscribeSuccess(SingleAction<SubscribeSuccessArgs> value) {
		_onSubscribeSuccess = (SingleAction<SubscribeSuccessArgs>)Delegate.remove(_onSubscribeSuccess, value);
	}
	

	public void removeOnUnbindComplete(SingleAction<UnbindCompleteArgs> value) {
		_onUnbindComplete = (SingleAction<UnbindCompleteArgs>)Delegate.remove(_onUnbindComplete, value);
	}

	
	public static void removeOnUnbindEnd(DoubleAction<Client, ClientUnbindEndArgs> value) {
		_onUnbindEnd = (DoubleAction<Client, ClientUnbindEndArgs>)Delegate.remove(_onUnbindEnd, value);
	}
	

	public void removeOnUnbindFailure(SingleAction<UnbindFailureArgs> value) {
		_onUnbindFailure = (SingleAction<UnbindFailureArgs>)Delegate.remove(_onUnbindFailure, value);
	}

	
	public static void removeOnUnbindRequest(DoubleAction<Client, ClientUnbindRequestArgs> value) {
		_onUnbindRequest = (DoubleAction<Client, ClientUnbindRequestArgs>)Delegate.remove(_onUnbindRequest, value);
	}
	

	public static void removeOnUnbindResponse(DoubleAction<Client, ClientUnbindResponseArgs> value) {
		_onUnbindResponse = (DoubleAction<Client, ClientUnbindResponseArgs>)Delegate.remove(_onUnbindResponse, value);
	}

	
	public void removeOnUnbindSuccess(SingleAction<UnbindSuccessArgs> value) {
		_onUnbindSuccess = (SingleAction<UnbindSuccessArgs>)Delegate.remove(_onUnbindSuccess, value);
	}
	

	public void removeOnUnsubscribeComplete(SingleAction<UnsubscribeCompleteArgs> value) {
		_onUnsubscribeComplete = (SingleAction<UnsubscribeCompleteArgs>)Delegate.remove(_onUnsubscribeComplete, value);
	}

	
	public static void removeOnUnsubscribeEnd(DoubleAction<Client, ClientUnsubscribeEndArgs> value) {
		_onUnsubscribeEnd = (DoubleAction<Client, ClientUnsubscribeEndArgs>)Delegate.remove(_onUnsubscribeEnd, value);
	}
	

	public void removeOnUnsubscribeFailure(SingleAction<UnsubscribeFailureArgs> value) {
		_onUnsubscribeFailure = (SingleAction<UnsubscribeFailureArgs>)Delegate.remove(_onUnsubscribeFailure, value);
	}

	
	public static void removeOnUnsubscribeRequest(DoubleAction<Client, ClientUnsubscribeRequestArgs> value) {
		_onUnsubscribeRequest = (DoubleAction<Client, ClientUnsubscribeRequestArgs>)Delegate.remove(_onUnsubscribeRequest, value);
	}
	

	public static void removeOnUnsubscribeResponse(DoubleAction<Client, ClientUnsubscribeResponseArgs> value) {
		_onUnsubscribeResponse = (DoubleAction<Client, ClientUnsubscribeResponseArgs>)Delegate.remove(_onUnsubscribeResponse, value);
	}
	

	public void removeOnUnsubscribeSuccess(SingleAction<UnsubscribeSuccessArgs> value) {
		_onUnsubscribeSuccess = (SingleAction<UnsubscribeSuccessArgs>)Delegate.remove(_onUnsubscribeSuccess, value);
	}

	
	/**
	 * Unknown tags are ignored, and a tag whose list becomes empty is removed from the map.
	 */
	private void removeSubscribedChannels(String tag, String[] channels) {
		synchronized (_subscribedChannelsLock) {
			ArrayList<String> list = null;
			Holder<ArrayList<String>> listHolder = new Holder<ArrayList<String>>(list);
			// Whether the tag exists decides if anything changes; there is no error for unknown
			// tags.
			boolean found = HashMapExtensions.tryGetValue(_subscribedChannels, tag, listHolder);
			list = listHolder.getValue();
			
			if (found) {
				for (String channel : channels) {
					// List.remove(Object) removes only the first occurrence, which is enough
					// because addSubscribedChannels keeps channels unique.
					list.remove(channel);
				}
				
				// Dropping empty tags keeps getSubscribedChannels and forced unsubscribes from
				// seeing tags that have no channels.
				if (ArrayListExtensions.getCount(list) == 0) {
					HashMapExtensions.remove(_subscribedChannels, tag);
				}
			}
		}
	}

	
	/**
	 * Removes receivers and their dynamic properties; held pending messages are left alone.
	 */
	private void removeSubscribedOnReceive(String tag, String[] channels) {
		synchronized (_subscribedOnReceivesLock) {
			HashMap<String, SingleAction<SubscribeReceiveArgs>> dictionary = null;
			Holder<HashMap<String, SingleAction<SubscribeReceiveArgs>>> dictionaryHolder = new Holder<HashMap<String, SingleAction<SubscribeReceiveArgs>>>(dictionary);
			
			boolean found = HashMapExtensions.tryGetValue(_subscribedOnReceives, tag, dictionaryHolder);
			dictionary = dictionaryHolder.getValue();
			
			if (found) {
				for (String channel : channels) {
					// Each channel's properties are removed under its subscribe key, matching how
					// they were stored.
					HashMapExtensions.remove(dictionary, channel);
					HashMapExtensions.remove(_subscribedDynamicProperties, getSubscribeKey(channel, tag));
				}
				
				// A tag with no channels left is dropped from the receiver map.
				if (HashMapExtensions.getCount(dictionary) == 0) {
					HashMapExtensions.remove(_subscribedOnReceives, tag);
				}
			}
		}
	}

	
	/**
	 * Schedules the next stream request after a delay of at least the last interval advice.
	 */
	private void restream(ConnectArgs connectArgs, boolean receivedMessages, int reconnectAfter) throws Exception {
		// Raises the delay to the interval: a reconnect value of 0 with an interval of 1000
		// becomes 1000.
		if (reconnectAfter < _lastInterval) {
			reconnectAfter = _lastInterval;
		}
		
		ConcurrencyMode mode = super.getConcurrencyMode();
		// Only Low concurrency mode waits; the delay is handed to Deferrer together with the args
		// and the acknowledgement flag.
		if (mode == ConcurrencyMode.Low && reconnectAfter > 0) {
			DeferredStreamState state = new DeferredStreamState();
			state.setConnectArgs(connectArgs);
			state.setReceivedMessages(receivedMessages);

			Client self = this;
			Deferrer.defer(new SingleAction<Object>(){
				@Override
				public void invoke(Object s) {
					try {
						self.streamDeferred(s);
					}
					catch (Exception ignored) {}
				}
			},
			reconnectAfter, state);
		}
		else {
			// Outside Low mode, or when the delay is zero, the next stream request goes out at
			// once.
			stream(connectArgs, receivedMessages);
		}
	}
	

	/**
	 * Counts the attempt and records its delay, so the next backoff call sees both.
	 */
	private void retryConnect(ConnectArgs connectArgs, int backoffTimeout) throws Exception {
		// The index advances on every retry, including immediate ones.
		_lastBackoffIndex++;
		_lastBackoffTimeout = backoffTimeout;
		connectArgs.setIsRetry(true);
		
		connect(connectArgs);
	}
	

	/**
	 * Unpacks the deferred state built in performConnectCallback.
	 */
	private void retryConnectDeferred(Object s) throws Exception {
		DeferredRetryConnectState state = (DeferredRetryConnectState)s;
		retryConnect(state.getConnectArgs(), state.getBackoffTimeout());
	}

	
	/**
	 * Wraps one request as a one-element batch; a single "/meta/connect" request is what marks a
	 * send as a stream.
	 */
	private void send(ClientRequest request, String url, boolean synchronous, int timeout) throws Exception {
		sendMany(new ClientRequest[]{request}, url, synchronous, timeout);
	}

    /**
     * Matches reply messages to the batch's requests by id, applies advice, hands stream data to
     * the stream callback and applies server actions.
     */
    private void sendCallback(MessageResponseArgs e) throws Exception {
        ClientSendState sendState = (ClientSendState)e.getRequestArgs().getDynamicValue(_stateKey);

        // A transfer-level exception fails every request in the batch.
        if (e.getException() != null) {
            raiseSendException(sendState, e.getException());
        }
        else if (e.getMessages() !=  null && ArrayExtensions.getLength(e.getMessages()) != 0) {
            // Collects the data messages of a stream reply, which are delivered together.
            ArrayList<Message> remaining = new ArrayList<Message>();

            for (Message m : e.getMessages()) {
                Advice advice = m.getAdvice();
                
                // General advice first, then the advice for the current transport, so the
                // transport-specific values win.
                if (advice != null) {
                    processAdvice(advice);

                    // The connection type picks which nested advice to read; other transports'
                    // advice is ignored.
                    if (_connectionType == ConnectionType.WebSocket) {
                        if (advice.getWebSocket() != null) {
                            processAdvice(advice.getWebSocket());
                        }
                    }
                    else if (_connectionType == ConnectionType.LongPolling) {
                        if (advice.getLongPolling() != null) {
                            processAdvice(advice.getLongPolling());
                        }
                    }
                    else if (_connectionType == ConnectionType.CallbackPolling) {
                        if (advice.getCallbackPolling() != null) {
                            processAdvice(advice.getCallbackPolling());
                        }
                    }
                }

                String channel = m.getBayeuxChannel();

                // In a stream reply, messages on channels other than "/meta/connect" are data and
                // skip the id matching below.
                if (sendState.getIsStream() && !"/meta/connect".equals(channel)) {
                    remaining.add(m);
                }
                else {
                    // A message without an id cannot be matched, so the whole batch fails with
                    // that message's error.
                    if (StringExtensions.isNullOrEmpty(m.getId())) {
                        raiseSendException(sendState, new Exception(m.getError()));

                        // Returning here also skips remaining data and the server actions of this
                        // reply.
                        return;
                    }
                    
                    ClientRequest request = null;
                    Holder<ClientRequest> requestHolder = new Holder<ClientRequest>(request);
                    // Ids were assigned per message in sendMany, and the mapping holds the request
                    // for each id.
                    boolean requestFound = HashMapExtensions.tryGetValue(sendState.getRequestMapping(), m.getId(), requestHolder);
                    request = requestHolder.getValue();

                    // An id not in this batch fails every request with the message's error.
                    if (!requestFound) {
                        raiseSendException(sendState, new Exception(m.getError()));
                        return;
                    }

                    ClientResponseArgs args = new ClientResponseArgs();
                    args.setDynamicProperties(request.getDynamicProperties());
                    args.setResponse(m);
                    // An unsuccessful reply becomes an exception carrying the server's error text.
                    args.setException(m.getSuccessful() ? null : new Exception(m.getError()));
                    request.getCallback().invoke(args);
                }
            }

            // Data messages go to the batch's first request, which is always the stream request,
            // because isStream needs exactly one request.
            if (ArrayListExtensions.getCount(remaining) > 0) {
                ClientResponseArgs args = new ClientResponseArgs();
                // The stream request's properties and callback receive the data as one array of
                // responses.
                args.setDynamicProperties(sendState.getRequests()[0].getDynamicProperties());
                args.setResponses(remaining.toArray(new Message[0]));
                sendState.getRequests()[0].getCallback().invoke(args);
            }

            // Server actions attached to any message are applied after the replies have been
            // handled.
            for (Message m : e.getMessages()) {
                Message[] serverActions = m.getServerActions();
                
                if (serverActions != null) {
                    for (Message action : serverActions) {
                        // Each action starts from the last interval advice; the reconnect values
                        // these actions return are not kept.
                        processServerAction(action, _lastInterval);
                    }
                }
            }
        }
        else {
            // A reply with no messages fails the batch with a fixed error.
            raiseSendException(sendState, new Exception("Invalid response received from server."));
        }
    }

    /**
     * Prepares a batch of requests, assigns ids and ids of the session, picks a timeout and
     * transfer, and sends it synchronously or asynchronously.
     */
    private void sendMany(ClientRequest[] requests, String url, boolean synchronous, int timeout) throws Exception {
        boolean isStream = false;

        // Only a batch of exactly one "/meta/connect" request is a stream; such a batch uses the
        // stream transfer and timeout.
        if (ArrayExtensions.getLength(requests) == 1) {
            String channel = requests[0].getMessage().getBayeuxChannel();
            isStream = "/meta/connect".equals(channel);
        }

        HashMap<String, ClientRequest> dictionary = new HashMap<String, ClientRequest>();
        ArrayList<Message> list = new ArrayList<Message>();

        for (ClientRequest item : requests) {
            Guid clientId = getClientId();
            
            // The client id is stamped only when it is set and not the empty Guid, and never on
            // the handshake message.
            if ((clientId == null ? clientId != Guid.empty : !clientId.equals(Guid.empty)) && !item.getMessage().isConnect()) {
                item.getMessage().setClientId(new NullableGuid(getClientId()));
                item.getMessage().setSessionId(new NullableGuid(getSessionId()));
            }

            // The flag is copied only when binary is disabled, so messages otherwise carry no
            // setting.
            if (super.getDisableBinary()) {
                item.getMessage().setDisableBinary(new NullableBoolean(super.getDisableBinary()));
            }

            // Ids are assigned under the lock, so concurrent batches never share an id.
            synchronized (_counterLock) {
                _counter++;
                item.getMessage().setId(IntegerExtensions.toString(_counter));
            }

            list.add(item.getMessage());
            HashMapExtensions.getItem(dictionary).put(item.getMessage().getId(), item);
        }

        // The processed URL is also kept as a "frameUrl" dynamic value for the transfer.
        String frameUrl = processRequestUrl(url);
        url = processRequestUrl(url);

        int requestTimeout = 0;

        // Stream requests get the request timeout plus the server timeout; other requests use
        // their own timeout, with 0 meaning the client default.
        if (isStream) {
            requestTimeout = getStreamRequestTimeout();   
        }
        else if (timeout == 0) {
            requestTimeout = super.getRequestTimeout();   
        }
        else {
            requestTimeout = timeout;
        }

        // Stream and normal requests use separate transfers, so a held stream request does not
        // block other sends.
        MessageTransfer transfer = isStream ? _streamRequestTransfer : _requestTransfer;
        // Headers come from the base class, along with the four hook callbacks set below.
        MessageRequestArgs args = new MessageRequestArgs(super.createHeaders());
        args.setMessages(list.toArray(new Message[0]));
        final Client createdClient = this;
        args.setOnRequestCreated(new SingleAction<MessageRequestCreatedArgs>() {
            @Override
            public void invoke(MessageRequestCreatedArgs e) {
                try {
                    createdClient.internalOnRequestCreated(e);
                } 
                catch(Exception ex) { }
            }
        });
        final Client responseClient = this;
        args.setOnResponseReceived(new SingleAction<MessageResponseReceivedArgs>() {
            @Override
            public void invoke(MessageResponseReceivedArgs e) {
                try {
                    responseClient.internalOnResponseReceived(e);
                } 
                catch(Exception ex) { }
            }
        });
        final Client httpCreatedClient = this;
        args.setOnHttpRequestCreated(new SingleAction<HttpRequestCreatedArgs>() {
            @Override
            public void invoke(HttpRequestCreatedArgs e) {
                try {
                    httpCreatedClient.internalOnHttpRequestCreated(e);
                } 
                catch(Exception ex) { }
            }
        });
        final Client httpResponseClient = this;
        args.setOnHttpResponseReceived(new SingleAction<HttpResponseReceivedArgs>() {
            @Override
            public void invoke(HttpResponseReceivedArgs e) {
                try {
                    httpResponseClient.internalOnHttpResponseReceived(e);
                } 
                catch(Exception ex) { }
            }
        });
        
        args.setSender(this);
        args.setTimeout(requestTimeout);
        args.setUrl(url);
        // The processed URL is stored again under "frameUrl" for the transfer to read.
        args.setDynamicValue("frameUrl", frameUrl);

        // sendCallback reads this state back under _stateKey to find the requests and the id
        // mapping.
        ClientSendState sendState = new ClientSendState();
        sendState.setRequests(requests);
        sendState.setRequestMapping(dictionary);
        sendState.setIsStream(isStream);
        args.setDynamicValue(_stateKey, sendState);

        // Synchronous sends handle the reply on this thread before returning; exceptions from
        // sendCallback propagate to the caller.
        if (synchronous) {
            MessageResponseArgs responseArgs = transfer.send(args);
            sendCallback(responseArgs);
        }
        else {
            final Client asyncClient = this;
            // Asynchronous replies are handled on the transfer's thread, and exceptions from
            // sendCallback are swallowed there.
            transfer.sendAsync(args, new SingleAction<MessageResponseArgs>() {
                @Override
                public void invoke(MessageResponseArgs e) {
                    try {
                        asyncClient.sendCallback(e);
                    } 
                    catch(Exception ex) { }
                }
            });
        }
    }

    /**
     * Sends a service request to the server.
     * @param args Service arguments.
     * @return Client.
     */
    public Client service(ServiceArgs args) throws Exception {
        // Only the channel is checked; unlike publish, empty data JSON is allowed.
        if (StringExtensions.isNullOrEmpty(args.getChannel())) {
            throw new Exception("channel cannot be null.");
        }

        // Returns after queuing; results arrive through the events.
        performService(args);

        return this;
    }

    private void setClientId(Guid value) {
        _clientId = value;
    }

    /**
     * Sets a custom onReceive action for the given wildcard channel.
     * @param channel The wildcard channel to set a custom onReceive action for.
     * @param onReceive OnReceive action to set.
     */
    public void setCustomOnReceive(String channel, SingleAction<SubscribeReceiveArgs> onReceive) throws Exception {
        // The untagged variant uses the empty tag, which getCustomOnReceive also uses.
        setCustomOnReceiveWithTag(channel, StringExtensions.empty, onReceive);
    }

    /**
     * Sets a tagged custom onReceive action for the given wildcard channel.
     * @param channel The wildcard channel to set a custom onReceive action for.
     * @param tag Tag of the custom onReceive action to set.
     * @param onReceive OnReceive action to set.
     */
    public void setCustomOnReceiveWithTag(String channel, String tag, SingleAction<SubscribeReceiveArgs> onReceive) throws Exception {
        // Channel and callback are required; null tags become the empty tag.
        if (channel == null) { 
            throw new Exception("channel cannot be null."); 
        }
        
        if (onReceive == null) { 
            throw new Exception("onReceive cannot be null."); 
        }

        // A null tag joins the untagged group, matching get and unset.
        if (tag == null) {
            tag = StringExtensions.empty;
        }

        synchronized (_customOnReceivesLock) {
            HashMap<String, SingleAction<SubscribeReceiveArgs>> dictionary = null;
            Holder<HashMap<String, SingleAction<SubscribeReceiveArgs>>> dictionaryHolder = new Holder<HashMap<String, SingleAction<SubscribeReceiveArgs>>>(dictionary);
            boolean dictionaryFound = HashMapExtensions.tryGetValue(_customOnReceives, tag, dictionaryHolder);
            dictionary = dictionaryHolder.getValue();

            // The tag's map is created on first use.
            if (!dictionaryFound) {
                dictionary = new HashMap<String, SingleAction<SubscribeReceiveArgs>>();
                HashMapExtensions.getItem(_customOnReceives).put(tag, dictionary);
            }

            // Replaces any callback already set for this tag and channel.
            HashMapExtensions.getItem(dictionary).put(channel, onReceive);
        }

        // Delivers messages that arrived for this exact channel before a receiver existed; this
        // runs after the custom lock is released.
        processPendingReceives(new String[] { channel }, _lastInterval);
    }

    /**
     * Set whether the web sockets transport should be disabled.
     * @param value Whether the web sockets transport should be disabled.
     */
    public void setDisableWebSockets(boolean value) {
        // Read when a connect is built and after the handshake, so a change takes effect on the
        // next connect.
        _disableWebSockets = value;
    }

    private void setInstanceId(Guid value) {
        _instanceId = value;
    }

    /**
     * The connection flags are written by the callers under _stateLock.
     */
    private void setIsConnected(boolean value) {
        _isConnected = value;
    }

    private void setIsConnecting(boolean value) {
        _isConnecting = value;
    }

    private void setIsDisconnecting(boolean value) {
        _isDisconnecting = value;
    }

    private void setServerTimeout(int value) {
        _serverTimeout = value;
    }

    private void setSessionId(Guid value) {
        _sessionId = value;
    }

    /**
     * Set the request URL to the server used for streaming requests (connects).
     * @param value Request URL to the server used for streaming requests (connects).
     */
    public void setStreamRequestUrl(String value) {
        // Read by every stream request and socket open, so a change affects the next stream
        // request.
        _streamRequestUrl = value;
    }

    /**
     * Set whether requests should be sent synchronously by default.
     * @param value Whether requests should be sent synchronously by default.
     */
    public void setSynchronous(NullableBoolean value) {
        // A value-less NullableBoolean makes checkSynchronous fall through to false.
        _synchronous = value;
    }

    /**
     * Set the user provided authentication token.
     * @param value The user provided authentication token.
     */
    public void setToken(String value) {
        // Read when URLs are built; in High concurrency mode URLs already cached keep the old
        // token.
        _token = value;
    }

    /**
     * Start a batch of requests to be sent together.
     * @return Client.
     */
    public Client startBatch() {
        // Batches nest: start, start, end still leaves one open; the second end flushes the queue.
        synchronized (_batchCounterLock) {
            _batchCounter++;
        }

        return this;
    }

    /**
     * Builds the next "/meta/connect" stream request; it goes out directly, bypassing the queue.
     */
    private void stream(ConnectArgs connectArgs, boolean receivedMessages) throws Exception {
        ClientRequest r = new ClientRequest();
        Message m = new Message("/meta/connect");
        // Carries the current transport, so the server knows how the stream is held.
        m.setConnectionType(new NullableConnectionType(_connectionType));
        // True when the previous stream reply delivered messages, false after an empty stream
        // reply or for the first request.
        m.setAcknowledgement(new NullableBoolean(receivedMessages));
        r.setMessage(m);
        final Client streamClient = this;
        r.setCallback(new SingleAction<ClientResponseArgs>() {
            @Override
            public void invoke(ClientResponseArgs e) {
                try {
                    streamClient.streamCallback(e);
                } 
                catch(Exception ex) { }
            }
        });
        r.setDynamicValue(_argsKey, connectArgs);
        // Always asynchronous, with timeout 0; sendMany replaces that with the stream timeout for
        // "/meta/connect".
        send(r, getStreamRequestUrl(), false, 0);
    }

    /**
     * Handles each stream reply: drops it when not fully connected, reconnects on failure unless
     * advice says retry, otherwise delivers the messages and issues the next stream request.
     */
    private void streamCallback(ClientResponseArgs e) throws Exception {
        ConnectArgs args = (ConnectArgs)e.getDynamicValue(_argsKey);

        // Replies arriving during a connect, a disconnect or after disconnecting are ignored,
        // which ends the stream loop.
        if (!getIsConnected() || getIsConnecting() || getIsDisconnecting()) {
            return;
        }

        // A failed stream reply either re-streams or reconnects; it is never retried in place.
        if (e.getException() != null) {
            // With responses present and Retry advice, the stream simply continues after the
            // interval.
            if (e.getResponses() != null) {
                Reconnect lastReconnect = _lastReconnect.getValue();

                // Any other advice, or none, ends in a stream failure event and a reconnect.
                if (_lastReconnect.getHasValue() && lastReconnect == Reconnect.Retry) {
                    restream(args, false, _lastInterval);
                }
                else {
                    // Handlers may swap the connect args used for the reconnect.
                    ConnectArgs connectArgs = raiseStreamFailure(args, e);
                    
                    // A null from the handlers means reconnect with the original args.
                    if (connectArgs == null) {
                        connectArgs = args;
                    }

                    // reconnect clears state and calls connect, starting a new handshake.
                    reconnect(connectArgs, e);
                }
            }
            else {
                // Without responses there is no advice to consult, so the failure always
                // reconnects.
                ConnectArgs connectArgs = raiseStreamFailure(args, e);
                
                if (connectArgs == null) {
                    connectArgs = args;
                }

                reconnect(connectArgs, e);
            }
        }
        else {
            // The first response's channel is read before the length check below.
            String channel = e.getResponses()[0].getBayeuxChannel();

            // A lone "/meta/connect" reply means no data arrived, so the next request acknowledges
            // nothing.
            if (ArrayExtensions.getLength(e.getResponses()) == 1 && "/meta/connect".equals(channel)) {
                restream(args, false, _lastInterval);
            }
            else {
                // Delivery starts from the last interval; each handler may raise or lower the
                // value it passes on.
                int interval = _lastInterval;
                String threadId = getThreadId();
                // One counter bracket covers the whole batch; deliveries use manual mode, so user
                // code here sees inCallback as true and is not counted twice.
                preRaise(threadId);

                try {
                    for (Message message : e.getResponses()) {
                        // The reconnect value threads through every message in order, including
                        // server actions and held deliveries.
                        interval = receiveMessage(message, interval);
                    }
                }
                finally {
                    postRaise(threadId);
                }

                // The acknowledgement is true because this reply delivered messages; restream
                // still floors the delay at the interval.
                restream(args, true, interval);
            }
        }
    }

    /**
     * Unpacks the deferred stream state built by restream.
     */
    private void streamDeferred(Object state) throws Exception {
        DeferredStreamState args = (DeferredStreamState)state;
        stream(args.getConnectArgs(), args.getReceivedMessages());
    }

    /**
     * Subscribes to specified channels using an optional tag.
     * @param args Subscribe arguments.
     * @return Client.
     */
    public Client subscribe(SubscribeArgs args) throws Exception {
        // An empty array fails the same way as null.
        if (args.getChannels() == null || ArrayExtensions.getLength(args.getChannels()) == 0) {
            throw new Exception("channels cannot be null.");
        }
        
        // A receive callback is required for client subscribes; server subscribes get theirs from
        // OnServerSubscribe.
        if (args.getOnReceive() == null) {
            throw new Exception("onReceive cannot be null.");
        }

        // A null tag becomes empty, so the subscribe key and later unsubscribes agree on the tag.
        if (args.getTag() == null) {
            args.setTag(StringExtensions.empty);
        }

        // Receivers are registered only after the server confirms the subscribe.
        performSubscribe(args);

        return this;
    }

    /**
     * Starts a socket stream: it builds the transfer, wires its callbacks, records it as the
     * stream transport and opens it. The outcome arrives through the open callbacks.
     */
    private void tryWebSocket() throws Exception {
        // The socket URL is the stream URL after processRequestUrl, so it carries the same token
        // and query parameters.
        SocketMessageTransfer transfer = MessageTransferFactory.getWebSocketMessageTransfer(processRequestUrl(getStreamRequestUrl()));

        // The handshake timeout is the normal request timeout.
        transfer.setHandshakeTimeout(super.getRequestTimeout());
        // The stream timeout also includes the server timeout.
        transfer.setStreamTimeout(getStreamRequestTimeout());
        final Client requestCreatedClient = this;
        transfer.setOnRequestCreated(new SingleAction<HttpRequestCreatedArgs>() {
            @Override
            public void invoke(HttpRequestCreatedArgs e) {
                try {
                    requestCreatedClient.internalOnHttpRequestCreated(e);
                } 
                catch(Exception ex) { }
            }
        });
        final Client responseClient = this;
        transfer.setOnResponseReceived(new SingleAction<HttpResponseReceivedArgs>() {
            @Override
            public void invoke(HttpResponseReceivedArgs e) {
                try {
                    responseClient.internalOnHttpResponseReceived(e);
                } 
                catch(Exception ex) { }
            }
        });
        final Client openSuccessClient = this;
        // A successful open activates the stream, which raises connect success and sends the first
        // request.
        transfer.setOnOpenSuccess(new SingleAction<SocketOpenSuccessArgs>() {
            @Override
            public void invoke(SocketOpenSuccessArgs e) {
                try {
                    openSuccessClient.webSocketOpenSuccess(e);
                } 
                catch(Exception ex) { }
            }
        });
        final Client openFailureClient = this;
        // A failed open either tries the socket again or falls back to long polling.
        transfer.setOnOpenFailure(new SingleAction<SocketOpenFailureArgs>() {
            @Override
            public void invoke(SocketOpenFailureArgs e) {
                try {
                    openFailureClient.webSocketOpenFailure(e);
                } 
                catch(Exception ex) { }
            }
        });
        final Client streamFailureClient = this;
        // Stream errors after opening are turned into a failed stream reply.
        transfer.setOnStreamFailure(new SingleAction<SocketStreamFailureArgs>() {
            @Override
            public void invoke(SocketStreamFailureArgs e) {
                try {
                    streamFailureClient.webSocketStreamFailure(e);
                } 
                catch(Exception ex) { }
            }
        });
        transfer.setSender(this);

        // The type and transfer are set before open, so callbacks fired during open see the socket
        // as the transport.
        _connectionType = ConnectionType.WebSocket;
        _streamRequestTransfer = transfer;

        // open is called last, after every callback is in place.
        transfer.open(super.createHeaders());
    }

    /**
     * Unbinds the given records.
     * @param args Unbind arguments.
     * @return Client.
     */
    public Client unbind(UnbindArgs args) throws Exception {
        // Records must be present and non-empty, and each needs a key; unlike bind, values are not
        // required.
        if (args.getRecords() == null || ArrayExtensions.getLength(args.getRecords()) == 0) {
            throw new Exception("records cannot be null.");
        }

        // Keys are checked before any event or request.
        for (Record record : args.getRecords()) {
            if (record.getKey() == null) {
                throw new Exception("key cannot be null.");
            }
        }

        performUnbind(args);

        return this;
    }

    /**
     * Removes the custom onReceive action for the given wildcard channel.
     * @param channel Wildcard channel to clear a custom onReceive for.
     * @return True if the custom onReceive action was reset; false otherwise.
     */
    public boolean unsetCustomOnReceive(String channel) throws Exception {
        // Uses the empty tag, matching setCustomOnReceive.
        return unsetCustomOnReceiveWithTag(channel, StringExtensions.empty);
    }

    /**
     * Removes the custom onReceive action for the given wildcard channel and tag.
     * @param channel Wildcard channel to clear a custom onReceive for.
     * @param tag Tag of the custom onReceive action to clear.
     * @return True if the custom onReceive action was reset; false otherwise.
     */
    public boolean unsetCustomOnReceiveWithTag(String channel, String tag) throws Exception {
        // Channel is required and a null tag means the empty tag.
        if (channel == null) { 
            throw new Exception("channel cannot be null."); 
        }
        
        if (tag == null) {
            tag = StringExtensions.empty;
        }

        synchronized (_customOnReceivesLock) {
            HashMap<String, SingleAction<SubscribeReceiveArgs>> dictionary = null;
            Holder<HashMap<String, SingleAction<SubscribeReceiveArgs>>> dictionaryHolder = new Holder<HashMap<String, SingleAction<SubscribeReceiveArgs>>>(dictionary);
            boolean dictionaryFound = HashMapExtensions.tryGetValue(_customOnReceives, tag, dictionaryHolder);
            dictionary = dictionaryHolder.getValue();

            // An unknown tag returns false without changing anything.
            if (dictionaryFound) {
                // True only when a callback was actually removed for this channel.
                if (HashMapExtensions.remove(dictionary, channel)) {
                    // A tag with no channels left is removed from the map.
                    if (HashMapExtensions.getCount(dictionary) == 0) {
                        HashMapExtensions.remove(_customOnReceives, tag);
                    }

                    return true;
                }
                else {
                    return false;
                }
            }
            else {
                return false;
            }
        }
    }

    /**
     * Unsubscribes from specified channels using an optional tag.
     * @param args Unsubscribe arguments.
     * @return Client.
     */
    public Client unsubscribe(UnsubscribeArgs args) throws Exception {
        // Channels must be present and non-empty; no callback is needed to unsubscribe.
        if (args.getChannels() == null || ArrayExtensions.getLength(args.getChannels()) == 0) {
            throw new Exception("channels cannot be null.");
        }

        // A null tag becomes empty, so the subscribe key matches one made by an untagged
        // subscribe.
        if (args.getTag() == null) {
            args.setTag(StringExtensions.empty);
        }

        performUnsubscribe(args);

        return this;
    }

    /**
     * _webSocketOpened is cleared only by disconnect, so after a drop mid-session the client keeps
     * retrying the socket.
     */
    private void webSocketOpenFailure(SocketOpenFailureArgs e) throws Exception {
        if (_webSocketOpened) {
            // A web socket has opened before, so try again.
            tryWebSocket();
        }
        else {
            // A socket that never opened falls back to long polling for this connection.
            doLongPolling();
        }
    }

    /**
     * Runs on the socket transfer's callback thread.
     */
    private void webSocketOpenSuccess(SocketOpenSuccessArgs e) throws Exception {
        _webSocketOpened = true;
        // Activation raises connect success and complete, flushes the queue and sends the first
        // stream request over the socket.
        activateStream(_connectArgs, _responseArgs);
    }

    /**
     * Wraps the socket error in response args and feeds it through streamCallback's failure path.
     */
    private void webSocketStreamFailure(SocketStreamFailureArgs e) throws Exception {
        ClientResponseArgs args = new ClientResponseArgs();
        // Properties come from the saved handshake reply, since no stream request is at hand.
        args.setDynamicProperties(_responseArgs.getDynamicProperties());
        args.setException(new Exception(StringExtensions.format("WebSocket stream error. {0}", e.getException().getMessage())));
        // streamCallback drops the failure if the client is no longer fully connected.
        streamCallback(args);
    }

  //endregion
}
