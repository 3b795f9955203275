package fm.websync;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.DateExtensions;
import fm.Deferrer;
import fm.DoubleAction;
import fm.Global;
import fm.NullableDate;
import fm.NullableGuid;
import fm.NullableInteger;
import fm.SingleAction;

import java.util.ArrayList;
import java.util.HashMap;

public class Client extends BaseClient
{

	private static String _argsKey;
	private static String _bayeuxMinimumVersion;
	private static String _bayeuxVersion = "1.0";
	private ConnectArgs _connectArgs;
	private ConnectionType _connectionType = ConnectionType.LongPolling;
	private int _lastBackoffIndex;
	private int _lastBackoffTimeout;
	private static DoubleAction<Client, ClientConnectEndArgs> _onConnectEnd;
	private static DoubleAction<Client, ClientConnectRequestArgs> _onConnectRequest;
	private static DoubleAction<Client, ClientConnectResponseArgs> _onConnectResponse;
	private static DoubleAction<Client, ClientDisconnectEndArgs> _onDisconnectEnd;
	private static DoubleAction<Client, ClientDisconnectRequestArgs> _onDisconnectRequest;
	private static DoubleAction<Client, ClientDisconnectResponseArgs> _onDisconnectResponse;
	private static DoubleAction<Client, ClientNotifyEndArgs> _onNotifyEnd;
	private static DoubleAction<Client, ClientNotifyRequestArgs> _onNotifyRequest;
	private static DoubleAction<Client, ClientNotifyResponseArgs> _onNotifyResponse;
	private static DoubleAction<Client, ClientPublishEndArgs> _onPublishEnd;
	private static DoubleAction<Client, ClientPublishRequestArgs> _onPublishRequest;
	private static DoubleAction<Client, ClientPublishResponseArgs> _onPublishResponse;
	private static DoubleAction<Client, ClientServiceEndArgs> _onServiceEnd;
	private static DoubleAction<Client, ClientServiceRequestArgs> _onServiceRequest;
	private static DoubleAction<Client, ClientServiceResponseArgs> _onServiceResponse;
	private boolean _queueActivated;
	private Object _queueLock;
	private HashMap<String, BindArgs> _rebindCache;
	private ArrayList<Extensible> _reconnectCache;
	private Object _reconnectCacheLock;
	private MessageTransfer _requestTransfer;
	private ClientResponseArgs _responseArgs;
	private HashMap<String, SubscribeArgs> _resubscribeCache;
	private Object _stateLock;
	private MessageTransfer _streamRequestTransfer;
	private ConnectionType[] _supportedConnectionTypes;
	private boolean _webSocketOpened;

	private void performConnect(ConnectArgs connectArgs) throws Exception
	{
		// Signal "connect request" extension point.
		ClientConnectRequestArgs requestArgs = new ClientConnectRequestArgs();
		requestArgs.setMethodArgs(connectArgs);
		if (raiseRequestEvent(_onConnectRequest, requestArgs, "OnConnectRequest")) {
			// The check and the connecting flag are set under one lock, so two overlapping connect
			// calls cannot both proceed. The later one gets the simulated failure below.
			synchronized (_stateLock) {
				// Are we already connected?
				if (getIsConnecting() || getIsConnected()) {
					String str = getIsConnecting() ? "Already connecting." : "Already connected.";

					// Simulate failed response and cancel.
					ClientResponseArgs failureArgs = new ClientResponseArgs();
					failureArgs.setDynamicProperties(connectArgs.getDynamicProperties());
					Message message = new Message("/meta/handshake");
					message.setExtensions(connectArgs.getExtensions());
					message.setTimestamp(new NullableDate(DateExtensions.getUtcNow()));
					message.setSuccessful(false);
					message.setError(str);
					failureArgs.setResponse(message);
					failureArgs.setException(new Exception(str));
					ClientResponseArgs responseArgs = failureArgs;
					ClientConnectResponseArgs connectResponseArgs = new ClientConnectResponseArgs();
					connectResponseArgs.setMethodArgs(connectArgs);
					raiseResponseEvent(_onConnectResponse, connectResponseArgs, "OnConnectResponse", responseArgs);
					// False means no retry is suggested. The handlers' return value is ignored
					// here because this path never retries.
					raiseConnectFailure(connectArgs, responseArgs, false);
					raiseConnectComplete(connectArgs, responseArgs);
					ClientConnectEndArgs endArgs = new ClientConnectEndArgs();
					endArgs.setMethodArgs(connectArgs);
					raiseCompleteEvent(_onConnectEnd, endArgs, "OnConnectEnd", responseArgs);
					return;
				}

				// Flag as connecting.
				setIsConnecting(true);
			}

			// Store the connection args.
			_connectArgs = connectArgs;

			// Build the list of supported connection types.
			ArrayList<ConnectionType> list = new ArrayList<ConnectionType>();
			// The order of this list is the preference order for negotiation. WebSocket goes first
			// when enabled, and LongPolling is always added last as the fallback.
			if (!getDisableWebSockets()) {
				list.add(ConnectionType.WebSocket);
			}
			list.add(ConnectionType.LongPolling);
			_supportedConnectionTypes = list.toArray(new ConnectionType[0]);

			// Send the "connect" request.
			boolean synchronous = checkSynchronous(connectArgs.getSynchronous());
			ClientRequest newRequest = new ClientRequest();
			Message handshake = new Message("/meta/handshake");
			handshake.setVersion(Client._bayeuxVersion);
			handshake.setMinimumVersion(Client._bayeuxMinimumVersion);
			handshake.setSupportedConnectionTypes(_supportedConnectionTypes);
			handshake.setExtensions(connectArgs.getExtensions());
			newRequest.setMessage(handshake);
			final Client client = this;
			newRequest.setCallback(new SingleAction<ClientResponseArgs>() {
				@Override
				public void invoke(ClientResponseArgs responseArgs) {
					try {
						client.performConnectCallback(responseArgs);
					}
					catch (Exception ex) {
					}
				}
			});
			ClientRequest request = newRequest;
			// The last ids are sent only as a pair. If either one is missing, neither is set.
			if (connectArgs.getLastClientId().getHasValue() && connectArgs.getLastSessionId().getHasValue()) {
				request.getMessage().setLastClientId(connectArgs.getLastClientId());
				request.getMessage().setLastSessionId(connectArgs.getLastSessionId());
			}
			// The callback recovers these args from the response through the same key, so every
			// request must store them.
			request.setDynamicValue(Client._argsKey, connectArgs);
			// A missing request timeout is passed as 0. The handshake goes through send directly,
			// while the other operations use the queue.
			send(request, connectArgs.getRequestUrl(), synchronous, connectArgs.getRequestTimeout().getHasValue() ? connectArgs.getRequestTimeout().getValue() : 0);
		}
	}

	private void performConnectCallback(ClientResponseArgs responseArgs) throws Exception
	{
		ConnectArgs dynamicValue = (ConnectArgs)(ConnectArgs)responseArgs.getDynamicValue(_argsKey);
		ClientConnectResponseArgs args = new ClientConnectResponseArgs();
		args.setMethodArgs(dynamicValue);
		raiseResponseEvent(_onConnectResponse, args, "OnConnectResponse", responseArgs);

		// Did the connect succeed?
		if (responseArgs.getException() == null) {
			// Save the client id and (optionally) the session id.
			this.setClientId(responseArgs.getResponse().getClientId().getValue());
			NullableGuid sessionId = responseArgs.getResponse().getSessionId();
			if (sessionId.getHasValue()) {
				this.setSessionId(sessionId.getValue());
			}

			// Save the server timeout, if present, otherwise default the timeout.
			NullableInteger serverTimeout = responseArgs.getResponse().getServerTimeout();
			if (serverTimeout.getHasValue()) {
				this.setServerTimeout(serverTimeout.getValue());
			}
			else {
				// 25000 is used whenever the handshake response carries no server timeout.
				this.setServerTimeout(25000);
			}

			// Negotiate the connection type.
			int index = Integer.MAX_VALUE;
			for (ConnectionType connType : responseArgs.getResponse().getSupportedConnectionTypes()) {
				for (int i = 0; i < ArrayExtensions.getLength(_supportedConnectionTypes); i++) {
					if ((_supportedConnectionTypes[i] == null) ? _supportedConnectionTypes[i] == connType : _supportedConnectionTypes[i].equals(connType)) {
						if (i < index) {
							index = i;
						}
						break;
					}
				}
			}
			// Index is still MAX_VALUE when nothing matched. Setting an exception here sends this
			// connect through the failure and retry path below, just like a server error.
			if (index >= 0 && index <= ArrayExtensions.getLength(_supportedConnectionTypes)) {
				_connectionType = _supportedConnectionTypes[index];
			}
			else {
				responseArgs.setException(new Exception("Could not negotiate a connection type with the server."));
			}
		}

		// Initiate polling.
		if (responseArgs.getException() == null) {
			// Reset the backoff.
			_lastBackoffIndex = -1;
			// The backoff is reset so that a later run of failures starts again from index 0.
			_lastBackoffTimeout = 0;

			// Rebind/resubscribe to all the previous bound/subscribed records/channels.
			ArrayList<Extensible> list = new ArrayList<Extensible>();
			// The cache is copied and cleared together under its lock, so the bind and subscribe
			// calls below run without holding it.
			synchronized (_reconnectCacheLock) {
				ArrayListExtensions.addRange(list, _reconnectCache);
				_reconnectCache.clear();
				_rebindCache.clear();
				_resubscribeCache.clear();
			}
			for (Extensible extensible : list) {
				BindArgs bindArgs = (BindArgs)Global.tryCast(extensible, BindArgs.class);
				if (bindArgs != null) {
					// These are marked as replays after a reconnect, not as retries of a failed
					// request.
					bindArgs.setIsRetry(false);
					bindArgs.setIsRebind(true);
					this.bind(bindArgs);
				}
				else {
					SubscribeArgs subscribeArgs = (SubscribeArgs)Global.tryCast(extensible, SubscribeArgs.class);
					if (subscribeArgs != null) {
						subscribeArgs.setIsRetry(false);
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
			if ((_connectionType == null) ? _connectionType == ConnectionType.WebSocket : _connectionType.equals(ConnectionType.WebSocket) && !getDisableWebSockets()) {
				// If the WebSocket attempt throws, the client falls back to long polling. Polling
				// starts either way once connected.
				try {
					tryWebSocket();
				}
				catch (Exception exception1) {
					doLongPolling();
				}
			}
			else {
				doLongPolling();
			}
		}
		else {
			// On failure only the connecting flag is cleared. Connected was never set for this
			// attempt.
			synchronized (_stateLock) {
				setIsConnecting(false);
			}

			// Should we retry the connect request?
			boolean retry = false;
			ConnectRetryMode retryMode = dynamicValue.getRetryMode();
			if (retryMode == ConnectRetryMode.Aggressive) {
				retry = true;
			}
			else if (retryMode == ConnectRetryMode.Intelligent) {
				// Intelligent mode retries on any error code outside 800 to 899. For example, 500
				// retries and 801 does not.
				retry = responseArgs.getErrorCode() < 800 || responseArgs.getErrorCode() > 899;
			}
			// Failure handlers get the computed decision and may override it. The value they
			// return is final.
			retry = raiseConnectFailure(dynamicValue, responseArgs, retry);
			raiseConnectComplete(dynamicValue, responseArgs);
			ClientConnectEndArgs args3 = new ClientConnectEndArgs();
			args3.setMethodArgs(dynamicValue);
			raiseCompleteEvent(_onConnectEnd, args3, "OnConnectEnd", responseArgs);

			if (retry) {
				// Retry, deferred by the backoff timeout if there is one.
				int timeout = 0;
				if (dynamicValue.getRetryBackoff() != null) {
					BackoffArgs backoffArgs = new BackoffArgs();
					// The backoff index is one past the last one. Since a successful connect
					// resets it to -1, the first retry after a success passes index 0 with a last
					// timeout of 0.
					backoffArgs.setIndex(_lastBackoffIndex + 1);
					backoffArgs.setLastTimeout(_lastBackoffTimeout);
					timeout = dynamicValue.getRetryBackoff().invoke(backoffArgs);
				}
				// A positive backoff defers the retry and carries the args and timeout in the
				// state object. Otherwise, including when no backoff is set, the retry happens at
				// once.
				if (timeout > 0) {
					DeferredRetryConnectState state = new DeferredRetryConnectState();
					state.setConnectArgs(dynamicValue);
					state.setBackoffTimeout(timeout);
					final Client client = this;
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
					retryConnect(dynamicValue, timeout);
				}
			}
		}
	}

	private void performDisconnect(DisconnectArgs disconnectArgs) throws Exception
	{
		// Signal "disconnect request" extension point.
		ClientDisconnectRequestArgs args = new ClientDisconnectRequestArgs();
		args.setMethodArgs(disconnectArgs);
		if (raiseRequestEvent(_onDisconnectRequest, args, "OnDisconnectRequest")) {
			synchronized (_stateLock) {
				// Flag as disconnecting.
				setIsDisconnecting(true);
			}

			// Send the "disconnect" request.
			boolean synchronous = checkSynchronous(disconnectArgs.getSynchronous());
			ClientRequest newRequest = new ClientRequest();
			Message message = new Message("/meta/disconnect");
			message.setExtensions(disconnectArgs.getExtensions());
			newRequest.setMessage(message);
			final Client client = this;
			newRequest.setCallback(new SingleAction<ClientResponseArgs>() {
				@Override
				public void invoke(ClientResponseArgs responseArgs) {
					try {
						client.performDisconnectCallback(responseArgs);
					}
					catch (Exception ex) {
					}
				}
			});
			ClientRequest request = newRequest;
			request.setDynamicValue(Client._argsKey, disconnectArgs);
			// Disconnect goes through the queue like notify, publish and service, not through the
			// direct send used by connect.
			this.addToQueue(request, disconnectArgs.getRequestUrl(), synchronous, disconnectArgs.getRequestTimeout().getHasValue() ? disconnectArgs.getRequestTimeout().getValue() : 0);
			this.processQueue(false);
		}
	}

	private void performDisconnectCallback(ClientResponseArgs responseArgs) throws Exception
	{
		DisconnectArgs dynamicValue = (DisconnectArgs)(DisconnectArgs)responseArgs.getDynamicValue(_argsKey);
		ClientDisconnectResponseArgs args = new ClientDisconnectResponseArgs();
		args.setMethodArgs(dynamicValue);
		this.raiseResponseEvent(_onDisconnectResponse, args, "OnDisconnectResponse", responseArgs);

		// Update the connect state.
		this.raiseForcedUnsubscribes(dynamicValue, responseArgs);
		this.raiseForcedUnbinds(dynamicValue, responseArgs);
		synchronized (_stateLock) {
			clearBoundRecords();
			clearSubscribedChannels();
			setIsDisconnecting(false);
			setIsConnected(false);
			_webSocketOpened = false;
		}
		// The transfers are shut down only after the state above says disconnected. A shutdown
		// error does not stop the completion events that follow.
		try {
			if (_requestTransfer != null) {
				_requestTransfer.shutdown();
			}
			if (_streamRequestTransfer != null) {
				_streamRequestTransfer.shutdown();
			}
		}
		catch (Exception exception1) {
		}

		// Disconnect is complete, except for the queue processing.
		this.raiseDisconnectComplete(dynamicValue, responseArgs);

		// Clear the queue activation flag.
		synchronized (_queueLock) {
			// The queue activation flag is cleared only after the disconnect complete event has
			// been raised.
			_queueActivated = false;
		}

		// Signal "disconnect end" extension point.
		ClientDisconnectEndArgs args3 = new ClientDisconnectEndArgs();
		args3.setMethodArgs(dynamicValue);
		this.raiseCompleteEvent(_onDisconnectEnd, args3, "OnDisconnectEnd", responseArgs);
	}

	private void performNotify(NotifyArgs notifyArgs) throws Exception
	{
		// Signal "notify request" extension point.
		ClientNotifyRequestArgs args = new ClientNotifyRequestArgs();
		args.setMethodArgs(notifyArgs);
		if (raiseRequestEvent(_onNotifyRequest, args, "OnNotifyRequest")) {
			// Send the "notify" request.
			boolean synchronous = checkSynchronous(notifyArgs.getSynchronous());
			ClientRequest newRequest = new ClientRequest();
			Message message = new Message("/meta/notify");
			message.setValidate(false);
			message.setDataJson(notifyArgs.getDataJson());
			message.setExtensions(notifyArgs.getExtensions());
			newRequest.setMessage(message);
			final Client client = this;
			newRequest.setCallback(new SingleAction<ClientResponseArgs>() {
				@Override
				public void invoke(ClientResponseArgs responseArgs) {
					try {
						client.performNotifyCallback(responseArgs);
					}
					catch (Exception ex) {
					}
				}
			});
			ClientRequest request = newRequest;
			request.setDynamicValue(Client._argsKey, notifyArgs);
			this.addToQueue(request, notifyArgs.getRequestUrl(), synchronous, notifyArgs.getRequestTimeout().getHasValue() ? notifyArgs.getRequestTimeout().getValue() : 0);
			this.processQueue(false);
		}
	}

	private void performNotifyCallback(ClientResponseArgs responseArgs) throws Exception
	{
		NotifyArgs dynamicValue = (NotifyArgs)(NotifyArgs)responseArgs.getDynamicValue(_argsKey);
		ClientNotifyResponseArgs args = new ClientNotifyResponseArgs();
		args.setMethodArgs(dynamicValue);
		this.raiseResponseEvent(_onNotifyResponse, args, "OnNotifyResponse", responseArgs);

		// Did the notify fail?
		if (responseArgs.getException() != null) {
			// Should we retry the notify request?
			boolean flag = this.raiseNotifyFailure(dynamicValue, responseArgs, false);
			this.raiseNotifyComplete(dynamicValue, responseArgs);
			ClientNotifyEndArgs args2 = new ClientNotifyEndArgs();
			args2.setMethodArgs(dynamicValue);
			this.raiseCompleteEvent(_onNotifyEnd, args2, "OnNotifyEnd", responseArgs);
			if (flag) {
				// Retry the notify.
				dynamicValue.setIsRetry(true);
				this.notify(dynamicValue);
			}
		}
		else {
			this.raiseNotifySuccess(dynamicValue, responseArgs);
			this.raiseNotifyComplete(dynamicValue, responseArgs);
			ClientNotifyEndArgs args3 = new ClientNotifyEndArgs();
			args3.setMethodArgs(dynamicValue);
			this.raiseCompleteEvent(_onNotifyEnd, args3, "OnNotifyEnd", responseArgs);
		}
	}

	private void performPublish(PublishArgs publishArgs) throws Exception
	{
		// Signal "publish request" extension point.
		ClientPublishRequestArgs args = new ClientPublishRequestArgs();
		args.setMethodArgs(publishArgs);
		if (raiseRequestEvent(_onPublishRequest, args, "OnPublishRequest")) {
			// Send the "publish" request.
			boolean synchronous = checkSynchronous(publishArgs.getSynchronous());
			ClientRequest newRequest = new ClientRequest();
			Message message = new Message(publishArgs.getChannel());
			message.setValidate(false);
			message.setDataJson(publishArgs.getDataJson());
			message.setExtensions(publishArgs.getExtensions());
			newRequest.setMessage(message);
			final Client client = this;
			newRequest.setCallback(new SingleAction<ClientResponseArgs>() {
				@Override
				public void invoke(ClientResponseArgs responseArgs) {
					try {
						client.performPublishCallback(responseArgs);
					}
					catch (Exception ex) {
					}
				}
			});
			ClientRequest request = newRequest;
			request.setDynamicValue(Client._argsKey, publishArgs);
			this.addToQueue(request, publishArgs.getRequestUrl(), synchronous, publishArgs.getRequestTimeout().getHasValue() ? publishArgs.getRequestTimeout().getValue() : 0);
			this.processQueue(false);
		}
	}

	private void performPublishCallback(ClientResponseArgs responseArgs) throws Exception
	{
		PublishArgs dynamicValue = (PublishArgs)(PublishArgs)responseArgs.getDynamicValue(_argsKey);
		ClientPublishResponseArgs args = new ClientPublishResponseArgs();
		args.setMethodArgs(dynamicValue);
		this.raiseResponseEvent(_onPublishResponse, args, "OnPublishResponse", responseArgs);

		// Did the publish fail?
		if (responseArgs.getException() != null) {
			// Should we retry the publish request?
			boolean flag = this.raisePublishFailure(dynamicValue, responseArgs, false);
			this.raisePublishComplete(dynamicValue, responseArgs);
			ClientPublishEndArgs args2 = new ClientPublishEndArgs();
			args2.setMethodArgs(dynamicValue);
			this.raiseCompleteEvent(_onPublishEnd, args2, "OnPublishEnd", responseArgs);
			if (flag) {
				// Retry the publish.
				dynamicValue.setIsRetry(true);
				this.publish(dynamicValue);
			}
		}
		else {
			this.raisePublishSuccess(dynamicValue, responseArgs);
			this.raisePublishComplete(dynamicValue, responseArgs);
			ClientPublishEndArgs args3 = new ClientPublishEndArgs();
			args3.setMethodArgs(dynamicValue);
			this.raiseCompleteEvent(_onPublishEnd, args3, "OnPublishEnd", responseArgs);
		}
	}

	private void performService(ServiceArgs serviceArgs) throws Exception
	{
		// Signal "service request" extension point.
		ClientServiceRequestArgs args = new ClientServiceRequestArgs();
		args.setMethodArgs(serviceArgs);
		if (raiseRequestEvent(_onServiceRequest, args, "OnServiceRequest")) {
			// Send the "service" request.
			boolean synchronous = checkSynchronous(serviceArgs.getSynchronous());
			ClientRequest newRequest = new ClientRequest();
			// The target channel is converted to its serviced form before it is sent.
			Message message = new Message(MetaChannels.convertChannelToServiced(serviceArgs.getChannel()));
			message.setValidate(false);
			message.setDataJson(serviceArgs.getDataJson());
			message.setExtensions(serviceArgs.getExtensions());
			newRequest.setMessage(message);
			final Client client = this;
			newRequest.setCallback(new SingleAction<ClientResponseArgs>() {
				@Override
				public void invoke(ClientResponseArgs responseArgs) {
					try {
						client.performServiceCallback(responseArgs);
					}
					catch (Exception ex) {
					}
				}
			});
			ClientRequest request = newRequest;
			request.setDynamicValue(Client._argsKey, serviceArgs);
			this.addToQueue(request, serviceArgs.getRequestUrl(), synchronous, serviceArgs.getRequestTimeout().getHasValue() ? serviceArgs.getRequestTimeout().getValue() : 0);
			this.processQueue(false);
		}
	}

	private void performServiceCallback(ClientResponseArgs responseArgs) throws Exception
	{
		ServiceArgs dynamicValue = (ServiceArgs)(ServiceArgs)responseArgs.getDynamicValue(_argsKey);
		ClientServiceResponseArgs args = new ClientServiceResponseArgs();
		args.setMethodArgs(dynamicValue);
		this.raiseResponseEvent(_onServiceResponse, args, "OnServiceResponse", responseArgs);

		// Did the service fail?
		if (responseArgs.getException() != null) {
			// Should we retry the service request?
			boolean flag = this.raiseServiceFailure(dynamicValue, responseArgs, false);
			this.raiseServiceComplete(dynamicValue, responseArgs);
			ClientServiceEndArgs args2 = new ClientServiceEndArgs();
			args2.setMethodArgs(dynamicValue);
			this.raiseCompleteEvent(_onServiceEnd, args2, "OnServiceEnd", responseArgs);
			if (flag) {
				// Retry the service.
				dynamicValue.setIsRetry(true);
				this.service(dynamicValue);
			}
		}
		else {
			this.raiseServiceSuccess(dynamicValue, responseArgs);
			this.raiseServiceComplete(dynamicValue, responseArgs);
			ClientServiceEndArgs args3 = new ClientServiceEndArgs();
			args3.setMethodArgs(dynamicValue);
			this.raiseCompleteEvent(_onServiceEnd, args3, "OnServiceEnd", responseArgs);
		}
	}
}
