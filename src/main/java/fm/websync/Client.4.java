package fm.websync;
import fm.ArrayListExtensions;
import fm.AsyncException;
import fm.DoubleAction;
import fm.HashMapExtensions;
import fm.Holder;
import fm.HttpTransfer;
import fm.IntegerMap;
import fm.NullableBoolean;
import fm.ParseAssistant;
import fm.SingleAction;
import fm.StringExtensions;

import java.util.ArrayList;
import java.util.HashMap;

public class Client extends BaseClient
{
    private static String _argsKey;
    private int _lastInterval;
    private NullableReconnect _lastReconnect = new NullableReconnect();
    private static HashMap<String, String> _requestUrlCache;
    private static Object _requestUrlCacheLock;
    private static DoubleAction<Client, ClientSubscribeEndArgs> _onSubscribeEnd;
    private static DoubleAction<Client, ClientSubscribeRequestArgs> _onSubscribeRequest;
    private static DoubleAction<Client, ClientSubscribeResponseArgs> _onSubscribeResponse;
    private static DoubleAction<Client, ClientUnbindEndArgs> _onUnbindEnd;
    private static DoubleAction<Client, ClientUnbindRequestArgs> _onUnbindRequest;
    private static DoubleAction<Client, ClientUnbindResponseArgs> _onUnbindResponse;
    private static DoubleAction<Client, ClientUnsubscribeEndArgs> _onUnsubscribeEnd;
    private static DoubleAction<Client, ClientUnsubscribeRequestArgs> _onUnsubscribeRequest;
    private static DoubleAction<Client, ClientUnsubscribeResponseArgs> _onUnsubscribeResponse;
    /**
     * _pendingReceives and _subscribedDynamicProperties are guarded by _subscribedOnReceivesLock.
     */
    private HashMap<String, ArrayList<Message>> _pendingReceives;
    private boolean _queueActivated;
    private Object _queueLock;
    /**
     * _rebindCache, _resubscribeCache and _reconnectCache are changed only under
     * _reconnectCacheLock in the shown code.
     */
    private HashMap<String, BindArgs> _rebindCache;
    private ArrayList<Extensible> _reconnectCache;
    private Object _reconnectCacheLock;
    /**
     * _requestQueue and _queueActivated are guarded by _queueLock.
     */
    private HashMap<String, ArrayList<ClientRequest>> _requestQueue;
    private HashMap<String, SubscribeArgs> _resubscribeCache;
    private Object _subscribedOnReceivesLock;
    private HashMap<String, HashMap<String, Object>> _subscribedDynamicProperties;
    private IntegerMap _threadCounters;
    private Object _threadCountersLock;

    private void performSubscribe(SubscribeArgs subscribeArgs) throws Exception
    {
        boolean synchronous;
        ClientRequest clientRequest;
        Message msg;

        // An explicit value is kept. When none is given, requests made inside a callback do not
        // auto-resubscribe.
        if (!subscribeArgs.getAutoResubscribe().getHasValue())
        {
            // Default to auto-resubscribe unless called from within a callback.
            subscribeArgs.setAutoResubscribe(new NullableBoolean(!inCallback()));
        }

        ClientSubscribeRequestArgs requestEventArgs1 = new ClientSubscribeRequestArgs();
        requestEventArgs1.setMethodArgs(subscribeArgs);
        // A false result from the request event cancels the operation, and nothing is queued.
        if (!this.<ClientSubscribeRequestArgs>raiseRequestEvent(_onSubscribeRequest, requestEventArgs1, "OnSubscribeRequest"))
        {
            return;
        }

        synchronous = checkSynchronous(subscribeArgs.getSynchronous());

        final Client client = this;

        clientRequest = new ClientRequest();
        msg = new Message("/meta/subscribe");
        msg.setValidate(false);
        msg.setChannels(subscribeArgs.getChannels());
        msg.setExtensions(subscribeArgs.getExtensions());

        clientRequest.setMessage(msg);
        // Exceptions from the response handling are swallowed here and do not reach the sender.
        clientRequest.setCallback(new SingleAction<ClientResponseArgs>() {
            @Override
            public void invoke(ClientResponseArgs responseArgs) {
                try {
                    client.performSubscribeCallback(responseArgs);
                } catch (Exception ex) {
                }
            }
        });

        // The original args ride along under this key, so the callback can recover them from the
        // response.
        clientRequest.setDynamicValue(_argsKey, subscribeArgs);
        
        // 0 is passed when no request timeout was given.
        int requestTimeoutMs = 0;
        if (subscribeArgs.getRequestTimeout().getHasValue())
        {
            requestTimeoutMs = subscribeArgs.getRequestTimeout().getValue();
        }
        
        this.addToQueue(clientRequest, subscribeArgs.getRequestUrl(), synchronous, requestTimeoutMs);
        // This sends at once only if the queue is already activated and no batch is open;
        // otherwise the request waits.
        processQueue(false);
    }

    private void performSubscribeCallback(ClientResponseArgs responseArgs) throws Exception
    {
        SubscribeArgs subscribeArgs = (SubscribeArgs)responseArgs.getDynamicValue(_argsKey);

        ClientSubscribeResponseArgs responseEventArgs = new ClientSubscribeResponseArgs();
        responseEventArgs.setMethodArgs(subscribeArgs);
        this.<ClientSubscribeResponseArgs>raiseResponseEvent(_onSubscribeResponse, responseEventArgs, "OnSubscribeResponse", responseArgs);

        if (responseArgs.getException() != null)
        {
            // Failure.
            boolean retry = this.raiseSubscribeFailure(subscribeArgs, responseArgs, false);

            // Complete.
            this.raiseSubscribeComplete(subscribeArgs, responseArgs);
            ClientSubscribeEndArgs endEventArgs = new ClientSubscribeEndArgs();
            endEventArgs.setMethodArgs(subscribeArgs);
            this.<ClientSubscribeEndArgs>raiseCompleteEvent(_onSubscribeEnd, endEventArgs, "OnSubscribeEnd", responseArgs);

            // Retry.
            if (retry)
            {
                subscribeArgs.setIsRetry(true);
                this.subscribe(subscribeArgs);
            }
        }
        else
        {
            // Only successful subscriptions with auto-resubscribe on are cached for replay after a
            // reconnect.
            if (subscribeArgs.getAutoResubscribe().hasValue() &&
                     subscribeArgs.getAutoResubscribe().getValue())
            {
                // Add to Resubscribe Cache
                Object lockTarget = _reconnectCacheLock;
                synchronized (lockTarget)
                {
                    _reconnectCache.add(subscribeArgs);

                    // Caches under the channels the server confirmed, not the requested ones. Each
                    // key maps to the same SubscribeArgs instance, which the unsubscribe path
                    // relies on.
                    for (String channel : responseArgs.getResponse().getChannels())
                    {
                        HashMapExtensions.getItem(_resubscribeCache).put(getSubscribeKey(channel, subscribeArgs.getTag()), subscribeArgs);
                    }
                }
            }

            // Add Dynamic Properties
            Object lockTarget = _subscribedOnReceivesLock;
            synchronized (lockTarget)
            {
                for (String channel : responseArgs.getResponse().getChannels())
                {
                    HashMapExtensions.getItem(_subscribedDynamicProperties).put(getSubscribeKey(channel, subscribeArgs.getTag()), subscribeArgs.getDynamicProperties());
                }
            }

            // Add Subscribed Channels
            this.addSubscribedChannels(responseArgs.getResponse().getTag(), responseArgs.getResponse().getChannels());

            this.raiseSubscribeSuccess(subscribeArgs, responseArgs);
            this.raiseSubscribeComplete(subscribeArgs, responseArgs);

            // Receive handlers are attached after the success and complete events, using the last
            // interval reported by server advice.
            this.addSubscribedOnReceive(responseArgs.getResponse().getTag(), responseArgs.getResponse().getChannels(), subscribeArgs.getOnReceive(), subscribeArgs.getDynamicProperties(), _lastInterval);

            ClientSubscribeEndArgs endEventArgs = new ClientSubscribeEndArgs();
            endEventArgs.setMethodArgs(subscribeArgs);
            this.<ClientSubscribeEndArgs>raiseCompleteEvent(_onSubscribeEnd, endEventArgs, "OnSubscribeEnd", responseArgs);
        }
    }

    private void performUnbind(UnbindArgs unbindArgs) throws Exception
    {
        boolean synchronous;
        ClientRequest clientRequest;
        Message msg;

        ClientUnbindRequestArgs requestEventArgs1 = new ClientUnbindRequestArgs();
        requestEventArgs1.setMethodArgs(unbindArgs);
        if (!this.<ClientUnbindRequestArgs>raiseRequestEvent(_onUnbindRequest, requestEventArgs1, "OnUnbindRequest"))
        {
            return;
        }

        synchronous = checkSynchronous(unbindArgs.getSynchronous());

        final Client client = this;

        clientRequest = new ClientRequest();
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

    private void performUnbindCallback(ClientResponseArgs responseArgs) throws Exception
    {
        UnbindArgs unbindArgs = (UnbindArgs)responseArgs.getDynamicValue(_argsKey);

        ClientUnbindResponseArgs responseEventArgs = new ClientUnbindResponseArgs();
        responseEventArgs.setMethodArgs(unbindArgs);
        this.<ClientUnbindResponseArgs>raiseResponseEvent(_onUnbindResponse, responseEventArgs, "OnUnbindResponse", responseArgs);

        if (responseArgs.getException() != null)
        {
            // Failure.
            boolean retry = this.raiseUnbindFailure(unbindArgs, responseArgs, false);

            // Complete.
            this.raiseUnbindComplete(unbindArgs, responseArgs, false);

            ClientUnbindEndArgs endEventArgs = new ClientUnbindEndArgs();
            endEventArgs.setMethodArgs(unbindArgs);
            this.<ClientUnbindEndArgs>raiseCompleteEvent(_onUnbindEnd, endEventArgs, "OnUnbindEnd", responseArgs);

            // Retry.
            if (retry)
            {
                unbindArgs.setIsRetry(true);
                // The retry re-enters through unbind, after the End event has fired.
                this.unbind(unbindArgs);
            }
        }
        else
        {
            // Remove from Rebind Cache.
            Object lockTarget = _reconnectCacheLock;
            synchronized (lockTarget)
            {
                BindArgs cachedBindArgs;

                for (Record record : responseArgs.getResponse().getRecords())
                {
                    cachedBindArgs = null;
                    Holder<BindArgs> recordBindArgs = new Holder<BindArgs>(cachedBindArgs);
                    HashMapExtensions.tryGetValue(_rebindCache, record.getKey(), recordBindArgs);
                    cachedBindArgs = recordBindArgs.getValue();
                    if (cachedBindArgs != null)
                    {
                        ArrayList<Record> newBindRecordList = ArrayListExtensions.createArray(cachedBindArgs.getRecords());
                        // Removes every record with a matching key, not just the first. The i--
                        // keeps the index on the element that slid into the removed slot; without
                        // it, adjacent duplicates would be skipped.
                        for (int i = 0; i < ArrayListExtensions.getCount(newBindRecordList); i++)
                        {
                            String recordKey = ArrayListExtensions.getItem(newBindRecordList).get(i).getKey();
                            // Null-safe key comparison: two null keys match, and a null key never
                            // matches a non-null one.
                            if (recordKey == null ? recordKey == record.getKey() : recordKey.equals(record.getKey()))
                            {
                                ArrayListExtensions.removeAt(newBindRecordList, i);
                                i--;
                            }
                        }
                        // This mutates the cached BindArgs itself, so a later rebind sends only
                        // the records still bound.
                        cachedBindArgs.setRecords(newBindRecordList.toArray(new Record[0]));
                        HashMapExtensions.remove(_rebindCache, record.getKey());
                        // One BindArgs is stored under each of its record keys. It stays in the
                        // reconnect cache while any key still maps to it. For example, with
                        // records a and b, unbinding a leaves b mapped, so the args remain;
                        // unbinding b then drops them.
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

            this.raiseUnbindSuccess(unbindArgs, responseArgs, false);

            // Complete.
            this.raiseUnbindComplete(unbindArgs, responseArgs, false);

            ClientUnbindEndArgs endEventArgs = new ClientUnbindEndArgs();
            endEventArgs.setMethodArgs(unbindArgs);
            this.<ClientUnbindEndArgs>raiseCompleteEvent(_onUnbindEnd, endEventArgs, "OnUnbindEnd", responseArgs);
        }
    }

    private void performUnsubscribe(UnsubscribeArgs unsubscribeArgs) throws Exception
    {
        boolean synchronous;
        ClientRequest clientRequest;
        Message msg;
        ClientUnsubscribeRequestArgs requestEventArgs1 = new ClientUnsubscribeRequestArgs();
        requestEventArgs1.setMethodArgs(unsubscribeArgs);
        if (!this.<ClientUnsubscribeRequestArgs>raiseRequestEvent(_onUnsubscribeRequest, requestEventArgs1, "OnUnsubscribeRequest"))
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

    private void performUnsubscribeCallback(ClientResponseArgs responseArgs) throws Exception
    {
        UnsubscribeArgs unsubscribeArgs = (UnsubscribeArgs)responseArgs.getDynamicValue(_argsKey);

        ClientUnsubscribeResponseArgs responseEventArgs = new ClientUnsubscribeResponseArgs();
        responseEventArgs.setMethodArgs(unsubscribeArgs);
        this.<ClientUnsubscribeResponseArgs>raiseResponseEvent(_onUnsubscribeResponse, responseEventArgs, "OnUnsubscribeResponse", responseArgs);

        if (responseArgs.getException() != null)
        {
            // Failure.
            boolean retry = this.raiseUnsubscribeFailure(unsubscribeArgs, responseArgs, false);

            // Complete.
            this.raiseUnsubscribeComplete(unsubscribeArgs, responseArgs, false);

            ClientUnsubscribeEndArgs endEventArgs = new ClientUnsubscribeEndArgs();
            endEventArgs.setMethodArgs(unsubscribeArgs);
            this.<ClientUnsubscribeEndArgs>raiseCompleteEvent(_onUnsubscribeEnd, endEventArgs, "OnUnsubscribeEnd", responseArgs);

            // Retry.
            if (retry)
            {
                unsubscribeArgs.setIsRetry(true);
                // The retry re-enters through unsubscribe, after the End event has fired.
                this.unsubscribe(unsubscribeArgs);
            }
        }
        else
        {
            // Remove from Resubscribe Cache.
            Object lockTarget = _reconnectCacheLock;
            synchronized (lockTarget)
            {
                SubscribeArgs cachedSubscribeArgs;

                for (String channel : responseArgs.getResponse().getChannels())
                {
                    cachedSubscribeArgs = null;
                    String subscribeKey = getSubscribeKey(channel, unsubscribeArgs.getTag());
                    Holder<SubscribeArgs> channelSubscribeArgs = new Holder<SubscribeArgs>(cachedSubscribeArgs);
                    HashMapExtensions.tryGetValue(_resubscribeCache, subscribeKey, channelSubscribeArgs);
                    cachedSubscribeArgs = channelSubscribeArgs.getValue();
                    if (cachedSubscribeArgs != null)
                    {
                        ArrayList<String> newSubscribeChannelList = ArrayListExtensions.createArray(cachedSubscribeArgs.getChannels());
                        {
                            // ArrayList.remove(Object) drops only the first equal channel, so a
                            // duplicated channel stays in the cached list once.
                            newSubscribeChannelList.remove(channel);
                        }
                        cachedSubscribeArgs.setChannels(newSubscribeChannelList.toArray(new String[0]));
                        HashMapExtensions.remove(_resubscribeCache, subscribeKey);
                        // The same SubscribeArgs is stored under one key per channel and tag. It
                        // leaves the reconnect cache only when no key maps to it any more. For
                        // example, args for /a and /b survive unsubscribing /a and are removed
                        // after /b.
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

            this.raiseUnsubscribeSuccess(unsubscribeArgs, responseArgs, false);

            // Complete.
            this.raiseUnsubscribeComplete(unsubscribeArgs, responseArgs, false);

            ClientUnsubscribeEndArgs endEventArgs = new ClientUnsubscribeEndArgs();
            endEventArgs.setMethodArgs(unsubscribeArgs);
            this.<ClientUnsubscribeEndArgs>raiseCompleteEvent(_onUnsubscribeEnd, endEventArgs, "OnUnsubscribeEnd", responseArgs);
        }
    }

    private void postRaise(String threadId)
    {
        if (ConcurrencyMode.Low.equals(super.getConcurrencyMode()))
        {
            synchronized (_threadCountersLock)
            {
                // Assumes preRaise ran first for this thread id. In Low mode the entry is dropped
                // when it would reach zero; in other modes it is kept at zero.
                int threadCounter = HashMapExtensions.getItem(_threadCounters).get(threadId);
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
            synchronized (_threadCountersLock)
            {
                int threadCounter = HashMapExtensions.getItem(_threadCounters).get(threadId);
                HashMapExtensions.getItem(_threadCounters).put(threadId, threadCounter - 1);
            }
        }
    }

    private void preRaise(String threadId)
    {
        synchronized (_threadCountersLock)
        {
            int threadCounter = 0;
            if (_threadCounters.containsKey(threadId))
            {
                threadCounter = HashMapExtensions.getItem(_threadCounters).get(threadId);
            }
            // A thread with no entry starts at 0, so the first raise stores 1. Nested raises on
            // the same thread keep counting up.
            HashMapExtensions.getItem(_threadCounters).put(threadId, threadCounter + 1);
        }
    }

    private void processAdvice(BaseAdvice advice)
    {
        // Fields absent from the advice leave the previously stored interval and reconnect values
        // unchanged.
        if (advice.getInterval().getHasValue())
        {
            _lastInterval = advice.getInterval().getValue();
        }

        if (advice.getReconnect().getHasValue())
        {
            _lastReconnect = advice.getReconnect();
        }
    }

    private int processPendingReceives(String[] channels, int reconnectAfter) throws Exception
    {
        int returnValue = reconnectAfter;

        Object lockTarget = _subscribedOnReceivesLock;
        synchronized (lockTarget)
        {
            for (String channel : channels)
            {
                ArrayList<Message> messages = null;
                Holder<ArrayList<Message>> messagesRef = new Holder<ArrayList<Message>>(messages);
                // Pending messages are removed from the map before delivery, so each is delivered
                // once. Delivery runs in stored order under the same lock.
                boolean hadMessages = HashMapExtensions.tryGetValue(_pendingReceives, channel, messagesRef);
                messages = messagesRef.getValue();
                if (hadMessages)
                {
                    HashMapExtensions.remove(_pendingReceives, channel);
                }
                if (messages != null)
                {
                    for (Message message : messages)
                    {
                        // reconnectAfter is threaded through each delivery, so the result reflects
                        // the last message handled.
                        returnValue = this.receiveMessage(message, returnValue);
                    }
                }
            }
        }

        return returnValue;
    }

    private void processQueue(boolean activate) throws Exception
    {
        Object lockTarget = _queueLock;
        synchronized (lockTarget)
        {
            if (activate)
            {
                _queueActivated = true;
            }

            // Nothing is sent until the queue has been activated once. While a batch is open,
            // requests keep piling up under their key. Shown code only ever sets the activation
            // flag to true.
            if (_queueActivated && !this.inBatch())
            {
                // The queue is swapped for a fresh map before sending. Requests queued from here
                // on land in the new map and wait for a later processQueue call, so each taken
                // batch is sent exactly once.
                HashMap<String, ArrayList<ClientRequest>> rq = _requestQueue;
                _requestQueue = new HashMap<String, ArrayList<ClientRequest>>();
                int pipeIdx;
                int timeout;
                boolean synchronous;
                String url;
                String url2;

                // Queue keys have the form "<timeout>|<synchronous flag><url>".
                for (String key : HashMapExtensions.getKeys(rq))
                {
                    pipeIdx = StringExtensions.indexOf(key, "|");
                    url2 = StringExtensions.substring(key, 0, pipeIdx);
                    url = key.substring(pipeIdx + 1);
                    timeout = ParseAssistant.parseInteger(url2);
                    // The flag is exactly one character right after the pipe. Only "1" means
                    // synchronous; any other character means asynchronous.
                    url2 = StringExtensions.substring(url, 0, 1);
                    synchronous = "1".equals(url2);
                    url = url.substring(1);

                    ClientRequest[] requests = ((ArrayList<ClientRequest>)HashMapExtensions.getItem(rq).get(key)).toArray(new ClientRequest[0]);
                    this.sendMany(requests, url, synchronous, timeout);
                }
            }
        }
    }

    private String processRequestUrl(String requestUrl)
    {
        // A null or empty URL falls back to the client's default request URL before lookup and
        // caching.
        if (StringExtensions.isNullOrEmpty(requestUrl))
        {
            requestUrl = super.getRequestUrl();
        }

        boolean exists = false;
        String retval = null;

        // The URL cache is static and shared by every Client, keyed by the unmodified request URL.
        // A cached entry keeps the token that was added when it was first built. It is used only
        // in High concurrency mode.
        if (ConcurrencyMode.High.equals(super.getConcurrencyMode()))
        {
            synchronized (_requestUrlCacheLock)
            {
                Holder<String> retvalRef = new Holder<String>(retval);
                exists = HashMapExtensions.tryGetValue(_requestUrlCache, requestUrl, retvalRef);
                retval = retvalRef.getValue();
            }
        }
        // The lock is released between the lookup and the store, so two threads may both build the
        // URL; the later store wins.
        if (!exists)
        {
            retval = requestUrl;
            retval = HttpTransfer.addQueryToUrl(retval, "token", this.getToken());
            retval = HttpTransfer.addQueryToUrl(retval, "src", fm.HttpWebRequestTransfer.getPlatformCode());
            retval = HttpTransfer.addQueryToUrl(retval, "AspxAutoDetectCookieSupport", "1");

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

    private int processServerAction(Message serverAction, int reconnectAfter) throws Exception
    {
        int returnValue = reconnectAfter;

        if ("/meta/bind".equals(serverAction.getBayeuxChannel()))
        {
            this.addBoundRecords(serverAction.getRecords());

            this.raiseServerBind(serverAction);
        }
        else if ("/meta/unbind".equals(serverAction.getBayeuxChannel()))
        {
            this.removeBoundRecords(serverAction.getRecords());

            this.raiseServerUnbind(serverAction);
        }
        else if ("/meta/subscribe".equals(serverAction.getBayeuxChannel()))
        {
            // Add Subscribed Channels
            this.addSubscribedChannels(serverAction.getTag(), serverAction.getChannels());

            SingleAction<SubscribeReceiveArgs> onReceive = this.raiseServerSubscribe(serverAction);
            // Channels were already added above, so they stay recorded even when this throws for a
            // missing callback.
            if (onReceive == null)
            {
                throw new Exception(StringExtensions.format("The server subscribed the client to [{0}], but the client did not supply a callback to handle received messages. A callback must be specified in the client's OnServerSubscribe event.", StringExtensions.join(", ", serverAction.getChannels())));
            }

            returnValue = this.addSubscribedOnReceive(serverAction.getTag(), serverAction.getChannels(), onReceive, serverAction.getDynamicProperties(), reconnectAfter);
        }
        else if ("/meta/unsubscribe".equals(serverAction.getBayeuxChannel()))
        {
            // Remove Subscribed Channels
            this.removeSubscribedChannels(serverAction.getTag(), serverAction.getChannels());

            // The event is raised after the channels are removed but before the receive callbacks
            // are removed.
            this.raiseServerUnsubscribe(serverAction);

            // Remove Subscribed OnReceives.
            this.removeSubscribedOnReceive(serverAction.getTag(), serverAction.getChannels());
        }

        return returnValue;
    }

    /** 
     Queues a publish request to be sent to the server.
     
     :param fm.websync.PublishArgs publishArgs: The parameters for this method call.
     :return: The calling :ref:`fm.websync.Client <fm.websync.Client>`.
     :rtype: fm.websync.Client
    */
    public fm.websync.Client publish(PublishArgs publishArgs) throws Exception
    {
        // Empty strings are rejected too, not just null.
        if (StringExtensions.isNullOrEmpty(publishArgs.getChannel()))
        {
            throw new Exception("channel cannot be null.");
        }

        if (StringExtensions.isNullOrEmpty(publishArgs.getDataJson()))
        {
            throw new Exception("dataJson cannot be null.");
        }

        this.performPublish(publishArgs);
        return this;
    }

    private <T> void raiseAction(SingleAction<T> callback, T args, String source) throws Exception
    {
        raiseActionManual(callback, args, source, false);
    }

    private <T> void raiseActionManual(SingleAction<T> callback, T args, String source, boolean manualThreadManagement) throws Exception
    {
        // With manual thread management the per-thread counters are not touched at all.
        if (manualThreadManagement)
        {
            try
            {
                callback.invoke(args);
            }
            catch (Exception ex)
            {
                // A callback exception is offered to the unhandled-exception handler first. Only
                // if that returns false is it rethrown asynchronously, tagged with the source
                // name.
                if (!super.raiseUnhandledException(ex)) 
                {
                    AsyncException.asyncThrow(ex, source);
                }
            }
                    
        }
        else
        {
            // preRaise and postRaise bracket the callback, and finally keeps them paired even when
            // the callback throws.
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
                postRaise(threadId);
            }
        }
    }

}
