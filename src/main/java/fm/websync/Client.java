package fm.websync;
import fm.Delegate;
import fm.DoubleAction;
import fm.Guid;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerMap;
import fm.NullableBoolean;
import fm.SingleAction;
import fm.SingleFunction;

import java.util.ArrayList;
import java.util.HashMap;

public class Client extends BaseClient
	{
		private static String _argsKey;
		private int _batchCounter;
		/**
		 * Each collection or counter below that has a matching ...Lock object must only be read or
		 * written while holding that lock.
		 */
		private Object _batchCounterLock;
		private static String _bayeuxMinimumVersion;
		private static String _bayeuxVersion = "1.0";
		private HashMap<String, Record> _boundRecords;
		private Object _boundRecordsLock;
		private Guid _clientId;
		private ConnectArgs _connectArgs;
		/**
		 * Long polling is the starting connection type.
		 */
		private ConnectionType _connectionType = ConnectionType.LongPolling;
		private int _counter;
		private Object _counterLock;
		/**
		 * Keyed by tag, then by channel, giving the receive callback for that pair.
		 */
		private HashMap<String, HashMap<String, SingleAction<SubscribeReceiveArgs>>> _customOnReceives;
		private Object _customOnReceivesLock;
		private boolean _disableWebSockets;
		private Guid _instanceId;
		private boolean _isConnected;
		private boolean _isConnecting;
		private boolean _isDisconnecting;
		private int _lastBackoffIndex;
		private int _lastBackoffTimeout;
		private int _lastInterval;
		/**
		 * Starts holding no value, so an unset reconnect choice is distinguishable from any chosen
		 * one.
		 */
		private NullableReconnect _lastReconnect = new NullableReconnect();
		private SingleAction<BindCompleteArgs> _onBindComplete;
		private static DoubleAction<Client,ClientBindEndArgs> _onBindEnd;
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
		private SingleFunction<ServerSubscribeArgs,SingleAction<SubscribeReceiveArgs>> _onServerSubscribe;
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
		 * Messages held per channel until a handler is registered for that channel.
		 */
		private HashMap<String, ArrayList<Message>> _pendingReceives;
		private boolean _queueActivated;
		private Object _queueLock;
		private HashMap<String, BindArgs> _rebindCache;
		private ArrayList<Extensible> _reconnectCache;
		private Object _reconnectCacheLock;
		private HashMap<String, ArrayList<ClientRequest>> _requestQueue;
		private MessageTransfer _requestTransfer;
		private static HashMap<String, String> _requestUrlCache;
		private static Object _requestUrlCacheLock;
		private ClientResponseArgs _responseArgs;
		private HashMap<String, SubscribeArgs> _resubscribeCache;
		private int _serverTimeout;
		private Guid _sessionId;
		private static String _stateKey;
		private Object _stateLock;
		private MessageTransfer _streamRequestTransfer;
		private String _streamRequestUrl;
		/**
		 * Keyed by tag; each list holds the channels subscribed under that tag, without
		 * duplicates.
		 */
		private HashMap<String, ArrayList<String>> _subscribedChannels;
		private Object _subscribedChannelsLock;
		/**
		 * Keyed by the subscribe key built from channel and tag; guarded by
		 * _subscribedOnReceivesLock.
		 */
		private HashMap<String, HashMap<String, Object>> _subscribedDynamicProperties;
		/**
		 * Keyed by tag, then by channel; written only under _subscribedOnReceivesLock.
		 */
		private HashMap<String, HashMap<String, SingleAction<SubscribeReceiveArgs>>> _subscribedOnReceives;
		private Object _subscribedOnReceivesLock;
		private ConnectionType[] _supportedConnectionTypes;
		/**
		 * Starts unset, so "not specified" stays distinct from an explicit false.
		 */
		private NullableBoolean _synchronous = new NullableBoolean();
		private IntegerMap _threadCounters;
		private Object _threadCountersLock;
		private String _token;
		private boolean _webSocketOpened;
		
		/**
		 * The static caches and keys are shared by every Client in the process. _requestUrlCache
		 * must only be touched while holding _requestUrlCacheLock.
		 */
		static
		{
			// The minimum Bayeux version equals the version in use, so no older protocol version
			// is allowed.
			_bayeuxMinimumVersion = "1.0";
			// These are fixed key strings used to store values; changing them breaks anything that
			// looks the values up by the same key.
			_argsKey = "fm.args";
			_stateKey = "fm.state";
			_requestUrlCache = new HashMap<String,String>();
			_requestUrlCacheLock = new Object();
		}

		/**
		 * Fires the connect success and complete callbacks and the static OnConnectEnd event
		 * before flushing the queue and starting the stream, so those handlers run before any
		 * queued request is sent. The success and complete callbacks read the _connectArgs and
		 * _responseArgs fields, while the end event uses the parameters passed in.
		 */
		private void activateStream(ConnectArgs connectArgs, ClientResponseArgs responseArgs) throws Exception
		{
			raiseConnectSuccess(_connectArgs, _responseArgs);
			raiseConnectComplete(_connectArgs, _responseArgs);
			
			ClientConnectEndArgs args = new ClientConnectEndArgs();
			args.setMethodArgs(connectArgs);
			raiseCompleteEvent(_onConnectEnd, args, "OnConnectEnd", responseArgs);
			
			processQueue(true);
			stream(_connectArgs, false);
		}

		/**
		 * Indexes records by key under _boundRecordsLock. A record whose key is already bound
		 * replaces the earlier one, and a null array throws before anything is stored.
		 */
		private void addBoundRecords(Record[] records)
		{
			synchronized (_boundRecordsLock)
			{
				for (Record record : records)
				{
					HashMapExtensions.getItem(_boundRecords).put(record.getKey(), record);
				}
			}
		}

		/**
		 * Instance handler: fires only for this client. Each call adds to the existing chain
		 * rather than replacing it.
		 */
		public void addOnBindComplete(SingleAction<BindCompleteArgs> value)
		{
			_onBindComplete = (SingleAction<BindCompleteArgs>)Delegate.combine(_onBindComplete, value);
		}

		/**
		 * Static: one handler chain shared by all Client instances. The handler's first argument
		 * is the Client that raised the event.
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
		 * Handlers here return the receive callback to use for a subscription pushed by the
		 * server, unlike the other handlers, which return nothing.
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
		 * Records the channels for a tag, creating the tag's list on first use. A channel already
		 * in the list is skipped, so each channel appears once per tag, in the order it was first
		 * added.
		 */
		private void addSubscribedChannels(String tag, String[] channels)
		{
			synchronized (_subscribedChannelsLock)
			{
				ArrayList<String> list = null;
				// The Holder serves as an out parameter for tryGetValue. Read the list only after
				// the call, never the local null it was built from.
				Holder<ArrayList<String>> listHolder = new Holder(list);
				boolean hasList = HashMapExtensions.tryGetValue(_subscribedChannels, tag, listHolder);
				list = listHolder.getValue();
				
				if (!hasList)
				{
					list = new ArrayList<String>();
					HashMapExtensions.getItem(_subscribedChannels).put(tag, list);
				}
				
				for (String str : channels)
				{
					// contains is a linear scan, so adding m channels to a list of n costs about
					// n*m comparisons.
					if (!list.contains(str))
					{
						list.add(str);
					}
				}
			}
		}

		/**
		 * Stores onReceive for every channel under this tag, then handles any pending receives for
		 * those channels while still holding the lock. Returns the reconnectAfter value as updated
		 * by that step, or unchanged if it does not change it.
		 */
		private int addSubscribedOnReceive(String tag, String[] channels, SingleAction<SubscribeReceiveArgs> onReceive, HashMap<String,Object> dynamicProperties, int reconnectAfter) throws Exception
		{
			synchronized (_subscribedOnReceivesLock)
			{
				HashMap<String, SingleAction<SubscribeReceiveArgs>> dictionary = null;
				Holder<HashMap<String, SingleAction<SubscribeReceiveArgs>>> dictionaryHolder = new Holder(dictionary);
				boolean hasDictionary = HashMapExtensions.tryGetValue(_subscribedOnReceives, tag, dictionaryHolder);
				dictionary = dictionaryHolder.getValue();
				
				if (!hasDictionary)
				{
					dictionary = new HashMap<String, SingleAction<SubscribeReceiveArgs>>();
					HashMapExtensions.getItem(_subscribedOnReceives).put(tag, dictionary);
				}
				
				for (String str : channels)
				{
					// If the same tag and channel pair is subscribed again, the new handler
					// replaces the old one.
					HashMapExtensions.getItem(dictionary).put(str, onReceive);
					// The same dynamicProperties map object is stored for every channel in this
					// call, keyed by channel and tag. This map is written under
					// _subscribedOnReceivesLock, not a lock of its own.
					HashMapExtensions.getItem(_subscribedDynamicProperties).put(getSubscribeKey(str, tag), dynamicProperties);
				}
				
				// This runs only after the loop has stored a handler for every channel, so pending
				// messages for any of these channels find the handler just added.
				reconnectAfter = processPendingReceives(channels, reconnectAfter);
			}
			
			return reconnectAfter;
		}
	}
