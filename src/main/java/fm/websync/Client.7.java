package fm.websync;
import fm.ArrayListExtensions;
import fm.Deferrer;
import fm.Delegate;
import fm.DoubleAction;
import fm.HashMapExtensions;
import fm.Holder;
import fm.NullableGuid;
import fm.SingleAction;
import fm.SingleFunction;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Client adds bind, subscribe, publish, notify and service events on top of BaseClient. It keeps
 * bound records and subscriptions under separate locks.
 */
public class Client extends BaseClient {

	private HashMap<String, Record> _boundRecords;
	private Object _boundRecordsLock;
	private SingleAction<BindCompleteArgs> _onBindComplete;
	/**
	 * Request, response and end handlers are static, so one list is shared by every Client and
	 * each handler is given the Client that raised the event. Complete, failure, success and
	 * server handlers are per instance.
	 */
	private static DoubleAction<Client, ClientBindEndArgs> _onBindEnd;
	private SingleAction<BindFailureArgs> _onBindFailure;
	private static DoubleAction<Client, ClientBindRequestArgs> _onBindRequest;
	private static DoubleAction<Client, ClientBindResponseArgs> _onBindResponse;
	private SingleAction<BindSuccessArgs> _onBindSuccess;
	private SingleAction<ConnectCompleteArgs> _onConnectComplete;
	private static DoubleAction<Client, ClientConnectEndArgs> _onConnectEnd;
	private SingleAction<ConnectFailureArgs> _onConnectFailure;
	private static DoubleAction<Client, ClientConnectRequestArgs> _onConnectRequest;
	private static DoubleAction<Client, ClientConnectResponseArgs> _onConnectResponse;
	private SingleAction<ConnectSuccessArgs> _onConnectSuccess;
	private SingleAction<DisconnectCompleteArgs> _onDisconnectComplete;
	private static DoubleAction<Client, ClientDisconnectEndArgs> _onDisconnectEnd;
	private static DoubleAction<Client, ClientDisconnectRequestArgs> _onDisconnectRequest;
	private static DoubleAction<Client, ClientDisconnectResponseArgs> _onDisconnectResponse;
	private SingleAction<NotifyReceiveArgs> _onNotify;
	private SingleAction<NotifyCompleteArgs> _onNotifyComplete;
	private static DoubleAction<Client, ClientNotifyEndArgs> _onNotifyEnd;
	private SingleAction<NotifyFailureArgs> _onNotifyFailure;
	private static DoubleAction<Client, ClientNotifyRequestArgs> _onNotifyRequest;
	private static DoubleAction<Client, ClientNotifyResponseArgs> _onNotifyResponse;
	private SingleAction<NotifySuccessArgs> _onNotifySuccess;
	private SingleAction<PublishCompleteArgs> _onPublishComplete;
	private static DoubleAction<Client, ClientPublishEndArgs> _onPublishEnd;
	private SingleAction<PublishFailureArgs> _onPublishFailure;
	private static DoubleAction<Client, ClientPublishRequestArgs> _onPublishRequest;
	private static DoubleAction<Client, ClientPublishResponseArgs> _onPublishResponse;
	private SingleAction<PublishSuccessArgs> _onPublishSuccess;
	private SingleAction<ServerBindArgs> _onServerBind;
	private SingleFunction<ServerSubscribeArgs, SingleAction<SubscribeReceiveArgs>> _onServerSubscribe;
	private SingleAction<ServerUnbindArgs> _onServerUnbind;
	private SingleAction<ServerUnsubscribeArgs> _onServerUnsubscribe;
	private SingleAction<ServiceCompleteArgs> _onServiceComplete;
	private static DoubleAction<Client, ClientServiceEndArgs> _onServiceEnd;
	private SingleAction<ServiceFailureArgs> _onServiceFailure;
	private static DoubleAction<Client, ClientServiceRequestArgs> _onServiceRequest;
	private static DoubleAction<Client, ClientServiceResponseArgs> _onServiceResponse;
	private SingleAction<ServiceSuccessArgs> _onServiceSuccess;
	private SingleAction<StreamFailureArgs> _onStreamFailure;
	private SingleAction<SubscribeCompleteArgs> _onSubscribeComplete;
	private static DoubleAction<Client, ClientSubscribeEndArgs> _onSubscribeEnd;
	private SingleAction<SubscribeFailureArgs> _onSubscribeFailure;
	private static DoubleAction<Client, ClientSubscribeRequestArgs> _onSubscribeRequest;
	private static DoubleAction<Client, ClientSubscribeResponseArgs> _onSubscribeResponse;
	private SingleAction<SubscribeSuccessArgs> _onSubscribeSuccess;
	private SingleAction<UnbindCompleteArgs> _onUnbindComplete;
	private static DoubleAction<Client, ClientUnbindEndArgs> _onUnbindEnd;
	private SingleAction<UnbindFailureArgs> _onUnbindFailure;
	private static DoubleAction<Client, ClientUnbindRequestArgs> _onUnbindRequest;
	private static DoubleAction<Client, ClientUnbindResponseArgs> _onUnbindResponse;
	private SingleAction<UnbindSuccessArgs> _onUnbindSuccess;
	private SingleAction<UnsubscribeCompleteArgs> _onUnsubscribeComplete;
	private static DoubleAction<Client, ClientUnsubscribeEndArgs> _onUnsubscribeEnd;
	private SingleAction<UnsubscribeFailureArgs> _onUnsubscribeFailure;
	private static DoubleAction<Client, ClientUnsubscribeRequestArgs> _onUnsubscribeRequest;
	private boolean _queueActivated;
	private Object _queueLock;
	private Object _stateLock;
	private Object _subscribedChannelsLock;
	
	private Client reconnect(ConnectArgs connectArgs, ClientResponseArgs responseArgs) throws Exception {
		// Forced unsubscribes and unbinds are raised while bound records and subscribed channels
		// are still populated. The lock block below empties both.
		raiseForcedUnsubscribes(connectArgs, responseArgs);
		raiseForcedUnbinds(connectArgs, responseArgs);
		
		Object stateLockObj = _stateLock;
		Object lastLock = stateLockObj;
		
		// Bound records, subscribed channels and the connected flag are reset together under the
		// state lock. Another thread holding that lock never sees a partial reset.
		synchronized (stateLockObj) {
			clearBoundRecords();
			clearSubscribedChannels();
			setIsConnected(false);
		}
		
		Object queueLockObj = _queueLock;
		lastLock = queueLockObj;
		
		// The queue is deactivated under its own lock after the state reset. The two locks are
		// taken one after the other, never nested.
		synchronized (queueLockObj) {
			_queueActivated = false;
		}
		
		// The caller's ConnectArgs is mutated in place, not copied. After this call it carries the
		// reconnect flag and the previous client and session ids.
		connectArgs.setIsReconnect(true);
		connectArgs.setLastClientId(new NullableGuid(getClientId()));
		connectArgs.setLastSessionId(new NullableGuid(getSessionId()));
		
		// Returns only after connect returns, and any exception from connect propagates to the
		// caller.
		connect(connectArgs);
		
		return this;
	}
	
	/**
	 * Records are removed by key under the bound records lock. An empty array leaves the map
	 * unchanged.
	 */
	private void removeBoundRecords(Record[] records) {
		synchronized (_boundRecordsLock) {
			for (Record record : records) {
				HashMapExtensions.remove(_boundRecords, record.getKey());
			}
		}
	}
	
	/**
	 * Each remove reassigns the field to the combined delegate that Delegate.remove returns.
	 */
	public void removeOnBindComplete(SingleAction<BindCompleteArgs> value) {
		_onBindComplete = (SingleAction<BindCompleteArgs>)Delegate.remove(_onBindComplete, value);
	}
	
	/**
	 * Static handler: removing it affects every Client instance, not only this one.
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
	
	private void removeSubscribedChannels(String tag, String[] channels) {
		synchronized (_subscribedChannelsLock) {
			ArrayList<String> list = null;
			Holder<ArrayList<String>> listHolder = new Holder<ArrayList<String>>(list);
			boolean found = HashMapExtensions.tryGetValue(_subscribedChannels, tag, listHolder);
			list = listHolder.getValue();
			
			// An unknown tag leaves the map unchanged.
			if (found) {
				for (String str : channels) {
					// ArrayList.remove(Object) drops only the first matching entry. If a channel
					// appears twice in the list, one copy remains.
					list.remove(str);
				}
				
				// Once a tag has no channels left, its entry is removed so that no empty lists
				// stay in the map.
				if (ArrayListExtensions.getCount(list) == 0) {
					HashMapExtensions.remove(_subscribedChannels, tag);
				}
			}
		}
	}
	
	private void removeSubscribedOnReceive(String tag, String[] channels) {
		// This block edits both the onReceive map and the dynamic properties while holding only
		// the onReceive lock.
		synchronized (_subscribedOnReceivesLock) {
			HashMap<String, SingleAction<SubscribeReceiveArgs>> dictionary = null;
			Holder<HashMap<String, SingleAction<SubscribeReceiveArgs>>> dictionaryHolder = new Holder<HashMap<String, SingleAction<SubscribeReceiveArgs>>>(dictionary);
			
			boolean found = HashMapExtensions.tryGetValue(_subscribedOnReceives, tag, dictionaryHolder);
			dictionary = dictionaryHolder.getValue();
			
			if (found) {
				for (String str : channels) {
					HashMapExtensions.remove(dictionary, str);
					// Dynamic properties are keyed by channel and tag together. They are dropped
					// only when the tag has an onReceive map, because this line sits inside the
					// found branch.
					HashMapExtensions.remove(_subscribedDynamicProperties, getSubscribeKey(str, tag));
				}
				
				// A tag whose map has just emptied is removed. Lookups by tag then report not
				// found rather than an empty map.
				if (HashMapExtensions.getCount(dictionary) == 0) {
					HashMapExtensions.remove(_subscribedOnReceives, tag);
				}
			}
		}
	}
	
	private void restream(ConnectArgs connectArgs, boolean receivedMessages, int reconnectAfter) throws Exception {
		// The delay is never shorter than the last interval. For example, a request of 200 with a
		// last interval of 500 waits 500, and a request of 800 stays 800.
		if (reconnectAfter < _lastInterval) {
			reconnectAfter = _lastInterval;
		}
		
		ConcurrencyMode mode = super.getConcurrencyMode();
		// A null mode fails this test and streams at once. Any mode other than Low also streams at
		// once, and then the delay computed above is ignored entirely.
		if ((mode == null ? mode == ConcurrencyMode.Low : mode.equals(ConcurrencyMode.Low)) && reconnectAfter > 0) {
			DeferredStreamState state = new DeferredStreamState();
			state.setConnectArgs(connectArgs);
			state.setReceivedMessages(receivedMessages);

			Client self = this;
			// Exceptions thrown by the deferred stream are caught and dropped here, so nothing
			// reaches the caller of restream. The deferred call also runs after this method has
			// returned.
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
			stream(connectArgs, receivedMessages);
		}
	}
	
	private void retryConnect(ConnectArgs connectArgs, int backoffTimeout) throws Exception {
		// The backoff index and timeout are updated before connect, so the connect attempt sees
		// the new values.
		_lastBackoffIndex++;
		_lastBackoffTimeout = backoffTimeout;
		// Marks the attempt as a retry, which sets this on the caller's ConnectArgs as well.
		connectArgs.setIsRetry(true);
		
		connect(connectArgs);
	}
	
	private void retryConnectDeferred(Object s) throws Exception {
		// The deferred state must be a DeferredRetryConnectState; any other type fails here with a
		// ClassCastException.
		DeferredRetryConnectState state = (DeferredRetryConnectState)s;
		retryConnect(state.getConnectArgs(), state.getBackoffTimeout());
	}
	
	/**
	 * A single request is wrapped in a one-element array so that it goes through the same path as
	 * batches.
	 */
	private void send(ClientRequest request, String url, boolean synchronous, int timeout) throws Exception {
		sendMany(new ClientRequest[]{request}, url, synchronous, timeout);
	}
	
}
