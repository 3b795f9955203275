package fm.websync;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.Guid;
import fm.HashMapExtensions;
import fm.Holder;
import fm.HttpRequestCreatedArgs;
import fm.HttpResponseReceivedArgs;
import fm.IntegerExtensions;
import fm.NullableBoolean;
import fm.NullableGuid;
import fm.SingleAction;
import fm.StringExtensions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * WebSync client class.
 */
public class Client extends BaseClient {
    private static String _argsKey;

    private int _batchCounter;

    private Object _batchCounterLock;

    private Guid _clientId;

    private ConnectArgs _connectArgs;

    private ConnectionType _connectionType = ConnectionType.LongPolling;

    private int _counter;

    private Object _counterLock;

    private HashMap<String, HashMap<String, SingleAction<SubscribeReceiveArgs>>> _customOnReceives;

    private Object _customOnReceivesLock;

    private boolean _disableWebSockets;

    private Guid _instanceId;

    private boolean _isConnected;

    private boolean _isConnecting;

    private boolean _isDisconnecting;

    private int _lastInterval;

    private NullableReconnect _lastReconnect = new NullableReconnect();

    private MessageTransfer _requestTransfer;

    private ClientResponseArgs _responseArgs;

    private int _serverTimeout;

    private Guid _sessionId;

    private static String _stateKey;

    private MessageTransfer _streamRequestTransfer;

    private String _streamRequestUrl;

    private NullableBoolean _synchronous = new NullableBoolean();

    private String _token;

    private boolean _webSocketOpened;

    /**
     * Dispatches one transfer result. A transfer exception, a null reply or an empty reply each
     * end in raiseSendException. Otherwise every reply message is matched to its request by id.
     */
    private void sendCallback(MessageResponseArgs e) throws Exception {
        ClientSendState sendState = (ClientSendState)e.getRequestArgs().getDynamicValue(_stateKey);

        if (e.getException() != null) {
            raiseSendException(sendState, e.getException());
        }
        else if (e.getMessages() !=  null && ArrayExtensions.getLength(e.getMessages()) != 0) {
            ArrayList<Message> remaining = new ArrayList<Message>();

            for (Message m : e.getMessages()) {
                // General advice is applied first and then the block for the active connection
                // type, so transport-specific values override the general ones.
                Advice advice = m.getAdvice();
                
                if (advice != null) {
                    processAdvice(advice);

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

                // On a stream, every message that is not a /meta/connect reply goes into one batch
                // for the connect request. A null channel counts as "not /meta/connect".
                if (sendState.getIsStream() && (channel == null ? channel != "/meta/connect" : !channel.equals("/meta/connect"))) {
                    remaining.add(m);
                }
                else {
                    // A reply without an id cannot be matched. The method stops here, so later
                    // messages and all server actions in this reply are dropped.
                    if (StringExtensions.isNullOrEmpty(m.getId())) {
                        raiseSendException(sendState, new Exception(m.getError()));

                        return;
                    }
                    
                    ClientRequest request = null;
                    Holder<ClientRequest> requestHolder = new Holder<ClientRequest>(request);
                    boolean requestFound = HashMapExtensions.tryGetValue(sendState.getRequestMapping(), m.getId(), requestHolder);
                    request = (ClientRequest)requestHolder.getValue();

                    // An id absent from this send's mapping is treated as a send failure and also
                    // ends processing.
                    if (!requestFound) {
                        raiseSendException(sendState, new Exception(m.getError()));
                        return;
                    }

                    ClientResponseArgs args = new ClientResponseArgs();
                    args.setDynamicProperties(request.getDynamicProperties());
                    args.setResponse(m);
                    args.setException(m.getSuccessful() ? null : new Exception(m.getError()));
                    request.getCallback().invoke(args);
                }
            }

            if (ArrayListExtensions.getCount(remaining) > 0) {
                ClientResponseArgs args = new ClientResponseArgs();
                // A stream send always holds exactly one request (see sendMany), so index 0 is the
                // connect request.
                args.setDynamicProperties(sendState.getRequests()[0].getDynamicProperties());
                args.setResponses(remaining.toArray(new Message[0]));
                sendState.getRequests()[0].getCallback().invoke(args);
            }

            // Server actions run only after every request callback has fired. They use the
            // interval as it stands after the advice above was applied.
            for (Message m : e.getMessages()) {
                Message[] serverActions = m.getServerActions();
                
                if (serverActions != null) {
                    for (Message action : serverActions) {
                        processServerAction(action, _lastInterval);
                    }
                }
            }
        }
        else {
            raiseSendException(sendState, new Exception("Invalid response received from server."));
        }
    }

    /**
     * Assigns ids, attaches client and session ids, and sends the requests together. isStream is
     * true only when the sole request is a /meta/connect. A batch that contains a connect goes
     * over the normal transfer.
     */
    private void sendMany(ClientRequest[] requests, String url, boolean synchronous, int timeout) throws Exception {
        boolean isStream = false;

        if (ArrayExtensions.getLength(requests) == 1) {
            String channel = requests[0].getMessage().getBayeuxChannel();
            isStream = channel == null ? channel == "/meta/connect" : channel.equals("/meta/connect");
        }

        HashMap<String, ClientRequest> dictionary = new HashMap<String, ClientRequest>();
        ArrayList<Message> list = new ArrayList<Message>();

        for (ClientRequest item : requests) {
            Guid clientId = getClientId();
            
            // Ids are attached only once the client holds a non-empty client id. Connect messages
            // are skipped.
            if ((clientId == null ? clientId != Guid.empty : !clientId.equals(Guid.empty)) && !item.getMessage().isConnect()) {
                item.getMessage().setClientId(new NullableGuid(getClientId()));
                item.getMessage().setSessionId(new NullableGuid(getSessionId()));
            }

            if (super.getDisableBinary()) {
                item.getMessage().setDisableBinary(new NullableBoolean(super.getDisableBinary()));
            }

            // The counter is shared by all threads sending through this client. The lock keeps ids
            // unique, and those ids key the reply mapping. Example: with the counter at 4, three
            // requests get ids "5", "6" and "7".
            synchronized (_counterLock) {
                _counter++;
                item.getMessage().setId(IntegerExtensions.toString(_counter));
            }

            list.add(item.getMessage());
            HashMapExtensions.getItem(dictionary).put(item.getMessage().getId(), item);
        }

        String frameUrl = processRequestUrl(url);
        url = processRequestUrl(url);

        int requestTimeout = 0;

        // Stream requests always use the stream timeout and ignore the argument. Otherwise 0 means
        // "use the client's request timeout".
        if (isStream) {
            requestTimeout = getStreamRequestTimeout();   
        }
        else if (timeout == 0) {
            requestTimeout = super.getRequestTimeout();   
        }
        else {
            requestTimeout = timeout;
        }

        // Stream requests have their own transfer, which tryWebSocket replaces with a socket
        // transfer.
        MessageTransfer transfer = isStream ? _streamRequestTransfer : _requestTransfer;
        MessageRequestArgs args = new MessageRequestArgs(super.createHeaders());
        args.setMessages(list.toArray(new Message[0]));
        final Client createdClient = this;
        // Exceptions from these hooks are swallowed so that an event handler cannot break the
        // transfer.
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
        args.setDynamicValue("frameUrl", frameUrl);

        ClientSendState sendState = new ClientSendState();
        sendState.setRequests(requests);
        sendState.setRequestMapping(dictionary);
        sendState.setIsStream(isStream);
        args.setDynamicValue(_stateKey, sendState);

        // In synchronous mode the callback runs on the caller's thread and its exceptions reach
        // the caller. In async mode they are swallowed.
        if (synchronous) {
            MessageResponseArgs responseArgs = transfer.send(args);
            sendCallback(responseArgs);
        }
        else {
            final Client asyncClient = this;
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
        // Only the channel is checked here. Other arguments are left to performService.
        if (StringExtensions.isNullOrEmpty(args.getChannel())) {
            throw new Exception("channel cannot be null.");
        }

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
        setCustomOnReceiveWithTag(channel, StringExtensions.empty, onReceive);
    }

    /**
     * Sets a tagged custom onReceive action for the given wildcard channel.
     * @param channel The wildcard channel to set a custom onReceive action for.
     * @param tag Tag of the custom onReceive action to set.
     * @param onReceive OnReceive action to set.
     */
    public void setCustomOnReceiveWithTag(String channel, String tag, SingleAction<SubscribeReceiveArgs> onReceive) throws Exception {
        // A null tag is stored as the empty tag, so the untagged overloads and a null tag share
        // one slot.
        if (channel == null) { 
            throw new Exception("channel cannot be null."); 
        }
        
        if (onReceive == null) { 
            throw new Exception("onReceive cannot be null."); 
        }

        if (tag == null) {
            tag = StringExtensions.empty;
        }

        // Entries are keyed tag first, then channel. Setting the same tag and channel again
        // replaces the earlier action.
        synchronized (_customOnReceivesLock) {
            HashMap<String, SingleAction<SubscribeReceiveArgs>> dictionary = null;
            Holder<HashMap<String, SingleAction<SubscribeReceiveArgs>>> dictionaryHolder = new Holder<HashMap<String, SingleAction<SubscribeReceiveArgs>>>(dictionary);
            boolean dictionaryFound = HashMapExtensions.tryGetValue(_customOnReceives, tag, dictionaryHolder);
            dictionary = (HashMap<String, SingleAction<SubscribeReceiveArgs>>)dictionaryHolder.getValue();

            if (!dictionaryFound) {
                dictionary = new HashMap<String, SingleAction<SubscribeReceiveArgs>>();
                HashMapExtensions.getItem(_customOnReceives).put(tag, dictionary);
            }

            HashMapExtensions.getItem(dictionary).put(channel, onReceive);
        }

        // Runs outside the lock, so pending receives for the channel can reach the action just
        // set.
        processPendingReceives(new String[] { channel }, _lastInterval);
    }

    /**
     * Set whether the web sockets transport should be disabled.
     * @param value Whether the web sockets transport should be disabled.
     */
    public void setDisableWebSockets(boolean value) {
        _disableWebSockets = value;
    }

    private void setInstanceId(Guid value) {
        _instanceId = value;
    }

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
        _streamRequestUrl = value;
    }

    /**
     * Set whether requests should be sent synchronously by default.
     * @param value Whether requests should be sent synchronously by default.
     */
    public void setSynchronous(NullableBoolean value) {
        _synchronous = value;
    }

    /**
     * Set the user provided authentication token.
     * @param value The user provided authentication token.
     */
    public void setToken(String value) {
        _token = value;
    }

    /**
     * Start a batch of requests to be sent together.
     * @return Client.
     */
    public Client startBatch() {
        // Only counts how deeply batches are nested. Requests are not sent here.
        synchronized (_batchCounterLock) {
            _batchCounter++;
        }

        return this;
    }

    /**
     * Issues one long-lived /meta/connect. The acknowledgement flag tells the server whether the
     * previous connect delivered messages. It is always sent asynchronously.
     */
    private void stream(ConnectArgs connectArgs, boolean receivedMessages) throws Exception {
        ClientRequest r = new ClientRequest();
        Message m = new Message("/meta/connect");
        m.setConnectionType(new NullableConnectionType(_connectionType));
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
        // The connect args ride on the request so streamCallback can restream or reconnect with
        // them.
        r.setDynamicValue(_argsKey, connectArgs);
        send(r, getStreamRequestUrl(), false, 0);
    }

    private void streamCallback(ClientResponseArgs e) throws Exception {
        ConnectArgs args = (ConnectArgs)e.getDynamicValue(_argsKey);

        // Replies that arrive while not connected, or during a connect or disconnect, are dropped
        // so a stale stream does not restart the loop.
        if (!getIsConnected() || getIsConnecting() || getIsDisconnecting()) {
            return;
        }

        if (e.getException() != null) {
            if (e.getResponses() != null) {
                Reconnect lastReconnect = _lastReconnect.getValue();

                // An error that came with replies is retried in place only if the last reconnect
                // advice was Retry. Otherwise it is reported and a reconnect follows.
                if (_lastReconnect.getHasValue() && (lastReconnect == null ? lastReconnect == Reconnect.Retry : lastReconnect.equals(Reconnect.Retry))) {
                    restream(args, false, _lastInterval);
                }
                else {
                    // The failure handler may supply new connect args. Null keeps the current
                    // ones.
                    ConnectArgs connectArgs = raiseStreamFailure(args, e);
                    
                    if (connectArgs == null) {
                        connectArgs = args;
                    }

                    reconnect(connectArgs, e);
                }
            }
            else {
                ConnectArgs connectArgs = raiseStreamFailure(args, e);
                
                if (connectArgs == null) {
                    connectArgs = args;
                }

                reconnect(connectArgs, e);
            }
        }
        else {
            // Assumes a successful stream reply holds at least one message. An empty array throws
            // here.
            String channel = e.getResponses()[0].getBayeuxChannel();

            // A lone /meta/connect reply carries no data, so the next connect is sent without
            // acknowledgement.
            if (ArrayExtensions.getLength(e.getResponses()) == 1 && (channel == null ? channel == "/meta/connect" : channel.equals("/meta/connect"))) {
                restream(args, false, _lastInterval);
            }
            else {
                int interval = _lastInterval;
                String threadId = getThreadId();
                // preRaise and postRaise bracket delivery on this thread. The finally makes sure
                // postRaise runs even if a receive throws.
                preRaise(threadId);

                try {
                    for (Message message : e.getResponses()) {
                        // Each message may change the interval, and the result is passed on to the
                        // next message and to restream.
                        interval = receiveMessage(message, interval);
                    }
                }
                finally {
                    postRaise(threadId);
                }

                restream(args, true, interval);
            }
        }
    }

    private void streamDeferred(Object state) throws Exception {
        // state must be a DeferredStreamState. Any other type throws ClassCastException.
        DeferredStreamState args = (DeferredStreamState)state;
        stream(args.getConnectArgs(), args.getReceivedMessages());
    }

    /**
     * Subscribes to specified channels using an optional tag.
     * @param args Subscribe arguments.
     * @return Client.
     */
    public Client subscribe(SubscribeArgs args) throws Exception {
        // An empty array is rejected with the same message as null.
        if (args.getChannels() == null || ArrayExtensions.getLength(args.getChannels()) == 0) {
            throw new Exception("channels cannot be null.");
        }
        
        if (args.getOnReceive() == null) {
            throw new Exception("onReceive cannot be null.");
        }

        if (args.getTag() == null) {
            // This mutates the caller's args so later code sees the empty tag rather than null.
            args.setTag(StringExtensions.empty);
        }

        performSubscribe(args);

        return this;
    }

    private void tryWebSocket() throws Exception {
        // The socket connects to the processed stream URL. The handshake is bound by the normal
        // request timeout and the stream by the stream timeout.
        SocketMessageTransfer transfer = MessageTransferFactory.getWebSocketMessageTransfer(processRequestUrl(getStreamRequestUrl()));

        transfer.setHandshakeTimeout(super.getRequestTimeout());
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

        // The connection type and stream transfer switch before open, so advice arriving during
        // the handshake is read as WebSocket advice.
        _connectionType = ConnectionType.WebSocket;
        _streamRequestTransfer = transfer;

        transfer.open(super.createHeaders());
    }

    /**
     * Unbinds the given records.
     * @param args Unbind arguments.
     * @return Client.
     */
    public Client unbind(UnbindArgs args) throws Exception {
        if (args.getRecords() == null || ArrayExtensions.getLength(args.getRecords()) == 0) {
            throw new Exception("records cannot be null.");
        }

        // All keys are checked before anything is sent, so one null key rejects the whole call.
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
        return unsetCustomOnReceiveWithTag(channel, StringExtensions.empty);
    }

    /**
     * Removes the custom onReceive action for the given wildcard channel and tag.
     * @param channel Wildcard channel to clear a custom onReceive for.
     * @param tag Tag of the custom onReceive action to clear.
     * @return True if the custom onReceive action was reset; false otherwise.
     */
    public boolean unsetCustomOnReceiveWithTag(String channel, String tag) throws Exception {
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
            dictionary = (HashMap<String, SingleAction<SubscribeReceiveArgs>>)dictionaryHolder.getValue();

            if (dictionaryFound) {
                // A tag whose last channel is removed is dropped entirely, so empty inner maps do
                // not accumulate.
                if (HashMapExtensions.remove(dictionary, channel)) {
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
        if (args.getChannels() == null || ArrayExtensions.getLength(args.getChannels()) == 0) {
            throw new Exception("channels cannot be null.");
        }

        if (args.getTag() == null) {
            args.setTag(StringExtensions.empty);
        }

        performUnsubscribe(args);

        return this;
    }

    private void webSocketOpenFailure(SocketOpenFailureArgs e) throws Exception {
        // Long polling is the fallback only if no socket has ever opened on this client. After one
        // success, every open failure retries the socket.
        if (_webSocketOpened) {
            // A web socket has opened before, so try again.
            tryWebSocket();
        }
        else {
            doLongPolling();
        }
    }

    private void webSocketOpenSuccess(SocketOpenSuccessArgs e) throws Exception {
        _webSocketOpened = true;
        activateStream(_connectArgs, _responseArgs);
    }

    private void webSocketStreamFailure(SocketStreamFailureArgs e) throws Exception {
        ClientResponseArgs args = new ClientResponseArgs();
        // streamCallback reads the connect args from these dynamic properties. With no responses
        // set, it takes the failure and reconnect path.
        args.setDynamicProperties(_responseArgs.getDynamicProperties());
        // Expects the failure to carry an exception. A null one throws here.
        args.setException(new Exception(StringExtensions.format("WebSocket stream error. {0}", e.getException().getMessage())));
        streamCallback(args);
    }
}
