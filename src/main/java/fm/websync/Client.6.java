package fm.websync;
import fm.ArrayListExtensions;
import fm.HashMapExtensions;
import fm.Holder;
import fm.SingleAction;

import java.util.ArrayList;
import java.util.HashMap;

/**
 Client for Bayeux-based channel interfaces.
 */
public class Client extends BaseClient
{
    /**
     * Passed into every SubscribeReceiveArgs built for delivery.
     */
    private ConnectionType _connectionType = ConnectionType.LongPolling;
    /**
     * Outer key, then inner key that is compared against a message channel, then handler. Entries
     * are read under _customOnReceivesLock.
     */
    private java.util.HashMap<String, java.util.HashMap<String, SingleAction<SubscribeReceiveArgs>>> _customOnReceives;
    private Object _customOnReceivesLock;
    private SingleAction<NotifyReceiveArgs> _onNotify;
    private SingleAction<ServerUnbindArgs> _onServerUnbind;
    private SingleAction<ServerUnsubscribeArgs> _onServerUnsubscribe;
    private SingleAction<ServiceCompleteArgs> _onServiceComplete;
    private SingleAction<ServiceFailureArgs> _onServiceFailure;
    private SingleAction<ServiceSuccessArgs> _onServiceSuccess;
    private SingleAction<StreamFailureArgs> _onStreamFailure;
    private SingleAction<SubscribeCompleteArgs> _onSubscribeComplete;
    private SingleAction<SubscribeFailureArgs> _onSubscribeFailure;
    private SingleAction<SubscribeSuccessArgs> _onSubscribeSuccess;
    private SingleAction<UnbindCompleteArgs> _onUnbindComplete;
    private SingleAction<UnbindFailureArgs> _onUnbindFailure;
    private SingleAction<UnbindSuccessArgs> _onUnbindSuccess;
    private SingleAction<UnsubscribeCompleteArgs> _onUnsubscribeComplete;
    private SingleAction<UnsubscribeFailureArgs> _onUnsubscribeFailure;
    private SingleAction<UnsubscribeSuccessArgs> _onUnsubscribeSuccess;
    /**
     * Messages that arrived for a channel with no receivers, keyed by channel and kept in arrival
     * order.
     */
    private java.util.HashMap<String, ArrayList<Message>> _pendingReceives;
    /**
     * Keyed by Client.getSubscribeKey(channel, outer key) and read under
     * _subscribedOnReceivesLock.
     */
    private java.util.HashMap<String, java.util.HashMap<String, Object>> _subscribedDynamicProperties;
    /**
     * Same layout as _customOnReceives, but read under _subscribedOnReceivesLock.
     */
    private java.util.HashMap<String, java.util.HashMap<String, SingleAction<SubscribeReceiveArgs>>> _subscribedOnReceives;
    private Object _subscribedOnReceivesLock;

    private void raiseServerUnbind(Message serverAction) throws Exception
    {
        // The field is read once into a local, so the null check and the call use the same handler
        // even if it is replaced meanwhile.
        SingleAction<ServerUnbindArgs> onServerUnbind = _onServerUnbind;
        if (onServerUnbind != null)
        {
            ServerUnbindArgs args = new ServerUnbindArgs();
            // Records and channels come straight from the server action message, not from any
            // request the client made.
            args.__records = serverAction.getRecords();
            args.setExtensions(serverAction.getExtensions());
            args.setTimestamp(serverAction.getTimestamp());
            args.setClient(this);
            raiseAction(onServerUnbind, args, "Client -> OnServerUnbind");
        }
    }

    private void raiseServerUnsubscribe(Message serverAction) throws Exception
    {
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
        ServiceCompleteArgs builtArgs = new ServiceCompleteArgs();
        builtArgs.setExtensions(getExtensions(responseArgs.getResponse(), serviceArgs));
        builtArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));
        builtArgs.setClient(this);
        builtArgs.setDynamicProperties(serviceArgs.getDynamicProperties());
        ServiceCompleteArgs args = builtArgs;
        
        SingleAction<ServiceCompleteArgs> onServiceComplete = _onServiceComplete;
        if (onServiceComplete != null)
        {
            // The client-wide handler runs before the per-call callback, and both get the same
            // args object. Anything the first sets is visible to the second.
            raiseAction(onServiceComplete, args, "Client -> OnServiceComplete");
        }
        if (serviceArgs.getOnComplete() != null)
        {
            raiseAction(serviceArgs.getOnComplete(), args, "Client -> Service -> OnComplete");
        }
    }

    /**
     * Returns whether the failed service call should be retried. That is the incoming retry unless
     * the per-call failure callback changes it.
     */
    private boolean raiseServiceFailure(ServiceArgs serviceArgs, ClientResponseArgs responseArgs, boolean retry) throws Exception
    {
        ServiceFailureArgs builtArgs = new ServiceFailureArgs();
        builtArgs.__channel = getChannelForService(responseArgs.getResponse(), serviceArgs);
        builtArgs.__dataJson = getDataJsonForService(responseArgs.getResponse(), serviceArgs);
        builtArgs.__dataBytes = getDataBytesForService(responseArgs.getResponse(), serviceArgs);
        builtArgs.setException(responseArgs.getException());
        builtArgs.setExtensions(getExtensions(responseArgs.getResponse(), serviceArgs));
        builtArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));
        builtArgs.setClient(this);
        builtArgs.setDynamicProperties(serviceArgs.getDynamicProperties());
        ServiceFailureArgs args = builtArgs;
        
        SingleAction<ServiceFailureArgs> onServiceFailure = _onServiceFailure;
        if (onServiceFailure != null)
        {
            raiseAction(onServiceFailure, args, "Client -> OnServiceFailure");
        }
        if (serviceArgs.getOnFailure() != null)
        {
            // Only the per-call OnFailure can change retry, through raiseRetriable. The
            // client-wide handler runs first and has no say in it.
            retry = raiseRetriable(serviceArgs.getOnFailure(), retry, args, "Client -> Service -> OnFailure");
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
        ServiceSuccessArgs args = builtArgs;
        
        SingleAction<ServiceSuccessArgs> onServiceSuccess = _onServiceSuccess;
        if (onServiceSuccess != null)
        {
            raiseAction(onServiceSuccess, args, "Client -> OnServiceSuccess");
        }
        if (serviceArgs.getOnSuccess() != null)
        {
            raiseAction(serviceArgs.getOnSuccess(), args, "Client -> Service -> OnSuccess");
        }
    }

    /**
     * Raises stream failure to the client-wide handler and then to the per-connect handler.
     */
    private ConnectArgs raiseStreamFailure(ConnectArgs connectArgs, ClientResponseArgs responseArgs) throws Exception
    {
        StreamFailureArgs builtArgs = new StreamFailureArgs();
        builtArgs.setException(responseArgs.getException());
        builtArgs.setExtensions(getExtensions(responseArgs.getResponse(), connectArgs));
        builtArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));
        builtArgs.setClient(this);
        builtArgs.setConnectArgs(connectArgs);
        builtArgs.setDynamicProperties(connectArgs.getDynamicProperties());
        StreamFailureArgs args = builtArgs;
        
        SingleAction<StreamFailureArgs> onStreamFailure = _onStreamFailure;
        if (onStreamFailure != null)
        {
            raiseAction(onStreamFailure, args, "Client -> OnStreamFailure");
        }
        if (connectArgs.getOnStreamFailure() != null)
        {
            raiseAction(connectArgs.getOnStreamFailure(), args, "Client -> Connect -> OnStreamFailure");
        }
        // The same args object goes to both handlers, and this value is read back after they run.
        // A handler that replaces the connect args on it changes what the caller gets back.
        return args.getConnectArgs();
    }

    private void raiseSubscribeComplete(SubscribeArgs subscribeArgs, ClientResponseArgs responseArgs) throws Exception
    {
        SubscribeCompleteArgs builtArgs = new SubscribeCompleteArgs();
        builtArgs.setExtensions(getExtensions(responseArgs.getResponse(), subscribeArgs));
        builtArgs.setIsResubscribe(subscribeArgs.getIsResubscribe());
        builtArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));
        builtArgs.setClient(this);
        builtArgs.setDynamicProperties(subscribeArgs.getDynamicProperties());
        SubscribeCompleteArgs args = builtArgs;
        
        SingleAction<SubscribeCompleteArgs> onSubscribeComplete = _onSubscribeComplete;
        if (onSubscribeComplete != null)
        {
            raiseAction(onSubscribeComplete, args, "Client -> OnSubscribeComplete");
        }
        if (subscribeArgs.getOnComplete() != null)
        {
            raiseAction(subscribeArgs.getOnComplete(), args, "Client -> Subscribe -> OnComplete");
        }
    }

    /**
     * Builds receive args from the message and hands them to one channel receiver. Args are built
     * even when onReceive is null.
     */
    private int raiseSubscribeDelivery(SingleAction<SubscribeReceiveArgs> onReceive, HashMap<String, Object> dynamicProperties, Message response, int reconnectAfter) throws Exception
    {
        SubscribeReceiveArgs builtArgs = new SubscribeReceiveArgs(response.getBayeuxChannel(), response.__dataJson, response.__dataBytes, _connectionType, reconnectAfter);
        builtArgs.setExtensions(response.getExtensions());
        builtArgs.setTimestamp(getTimestamp(response));
        builtArgs.setClient(this);
        builtArgs.setDynamicProperties(dynamicProperties);
        SubscribeReceiveArgs args = builtArgs;
        
        if (onReceive != null)
        {
            // The handler may change reconnectAfter on args, and the caller carries that value on
            // to the next receiver.
            raiseActionManual(onReceive, args, "Client -> Subscribe -> OnReceive", true);
        }
        // When onReceive is null, this returns whatever the args constructor stored from
        // reconnectAfter.
        return args.getReconnectAfter();
    }

    private boolean raiseSubscribeFailure(SubscribeArgs subscribeArgs, ClientResponseArgs responseArgs, boolean retry) throws Exception
    {
        SubscribeFailureArgs builtArgs = new SubscribeFailureArgs();
        builtArgs.__channels = getChannelsForSubscribe(responseArgs.getResponse(), subscribeArgs);
        builtArgs.setException(responseArgs.getException());
        builtArgs.setExtensions(getExtensions(responseArgs.getResponse(), subscribeArgs));
        builtArgs.setIsResubscribe(subscribeArgs.getIsResubscribe());
        builtArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));
        builtArgs.setClient(this);
        builtArgs.setDynamicProperties(subscribeArgs.getDynamicProperties());
        SubscribeFailureArgs args = builtArgs;
        
        SingleAction<SubscribeFailureArgs> onSubscribeFailure = _onSubscribeFailure;
        if (onSubscribeFailure != null)
        {
            raiseAction(onSubscribeFailure, args, "Client -> OnSubscribeFailure");
        }
        if (subscribeArgs.getOnFailure() != null)
        {
            // As with service failures, only the per-call callback can alter the retry decision.
            retry = raiseRetriable(subscribeArgs.getOnFailure(), retry, args, "Client -> Subscribe -> OnFailure");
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
        SubscribeSuccessArgs args = builtArgs;
        
        SingleAction<SubscribeSuccessArgs> onSubscribeSuccess = _onSubscribeSuccess;
        if (onSubscribeSuccess != null)
        {
            raiseAction(onSubscribeSuccess, args, "Client -> OnSubscribeSuccess");
        }
        if (subscribeArgs.getOnSuccess() != null)
        {
            raiseAction(subscribeArgs.getOnSuccess(), args, "Client -> Subscribe -> OnSuccess");
        }
    }

    private void raiseUnbindComplete(UnbindArgs unbindArgs, ClientResponseArgs responseArgs, boolean forced) throws Exception
    {
        UnbindCompleteArgs builtArgs = new UnbindCompleteArgs();
        builtArgs.setExtensions(getExtensions(responseArgs.getResponse(), unbindArgs));
        builtArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));
        builtArgs.setClient(this);
        builtArgs.setDynamicProperties(unbindArgs.getDynamicProperties());
        // forced is passed through unchanged so handlers can tell a forced completion from one
        // driven by a server response.
        builtArgs.__forced = forced;
        UnbindCompleteArgs args = builtArgs;
        
        SingleAction<UnbindCompleteArgs> onUnbindComplete = _onUnbindComplete;
        if (onUnbindComplete != null)
        {
            raiseAction(onUnbindComplete, args, "Client -> OnUnbindComplete");
        }
        if (unbindArgs.getOnComplete() != null)
        {
            raiseAction(unbindArgs.getOnComplete(), args, "Client -> Unbind -> OnComplete");
        }
    }

    private boolean raiseUnbindFailure(UnbindArgs unbindArgs, ClientResponseArgs responseArgs, boolean retry) throws Exception
    {
        UnbindFailureArgs builtArgs = new UnbindFailureArgs();
        builtArgs.__records = getRecordsForUnbind(responseArgs.getResponse(), unbindArgs);
        builtArgs.setException(responseArgs.getException());
        builtArgs.setExtensions(getExtensions(responseArgs.getResponse(), unbindArgs));
        builtArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));
        builtArgs.setClient(this);
        builtArgs.setDynamicProperties(unbindArgs.getDynamicProperties());
        UnbindFailureArgs args = builtArgs;
        
        SingleAction<UnbindFailureArgs> onUnbindFailure = _onUnbindFailure;
        if (onUnbindFailure != null)
        {
            raiseAction(onUnbindFailure, args, "Client -> OnUnbindFailure");
        }
        if (unbindArgs.getOnFailure() != null)
        {
            // The retry decision comes only from the per-call callback.
            retry = raiseRetriable(unbindArgs.getOnFailure(), retry, args, "Client -> Unbind -> OnFailure");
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
        builtArgs.__forced = forced;
        UnbindSuccessArgs args = builtArgs;
        
        SingleAction<UnbindSuccessArgs> onUnbindSuccess = _onUnbindSuccess;
        if (onUnbindSuccess != null)
        {
            raiseAction(onUnbindSuccess, args, "Client -> OnUnbindSuccess");
        }
        if (unbindArgs.getOnSuccess() != null)
        {
            raiseAction(unbindArgs.getOnSuccess(), args, "Client -> Unbind -> OnSuccess");
        }
    }

    private void raiseUnsubscribeComplete(UnsubscribeArgs unsubscribeArgs, ClientResponseArgs responseArgs, boolean forced) throws Exception
    {
        UnsubscribeCompleteArgs builtArgs = new UnsubscribeCompleteArgs();
        builtArgs.setExtensions(getExtensions(responseArgs.getResponse(), unsubscribeArgs));
        builtArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));
        builtArgs.setClient(this);
        builtArgs.setDynamicProperties(unsubscribeArgs.getDynamicProperties());
        builtArgs.__forced = forced;
        UnsubscribeCompleteArgs args = builtArgs;
        
        SingleAction<UnsubscribeCompleteArgs> onUnsubscribeComplete = _onUnsubscribeComplete;
        if (onUnsubscribeComplete != null)
        {
            raiseAction(onUnsubscribeComplete, args, "Client -> OnUnsubscribeComplete");
        }
        if (unsubscribeArgs.getOnComplete() != null)
        {
            raiseAction(unsubscribeArgs.getOnComplete(), args, "Client -> Unsubscribe -> OnComplete");
        }
    }

    private boolean raiseUnsubscribeFailure(UnsubscribeArgs unsubscribeArgs, ClientResponseArgs responseArgs, boolean retry) throws Exception
    {
        UnsubscribeFailureArgs builtArgs = new UnsubscribeFailureArgs();
        builtArgs.__channels = getChannelsForUnsubscribe(responseArgs.getResponse(), unsubscribeArgs);
        builtArgs.setException(responseArgs.getException());
        builtArgs.setExtensions(getExtensions(responseArgs.getResponse(), unsubscribeArgs));
        builtArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));
        builtArgs.setClient(this);
        builtArgs.setDynamicProperties(unsubscribeArgs.getDynamicProperties());
        UnsubscribeFailureArgs args = builtArgs;
        
        SingleAction<UnsubscribeFailureArgs> onUnsubscribeFailure = _onUnsubscribeFailure;
        if (onUnsubscribeFailure != null)
        {
            raiseAction(onUnsubscribeFailure, args, "Client -> OnUnsubscribeFailure");
        }
        if (unsubscribeArgs.getOnFailure() != null)
        {
            // The retry decision comes only from the per-call callback.
            retry = raiseRetriable(unsubscribeArgs.getOnFailure(), retry, args, "Client -> Unsubscribe -> OnFailure");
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
        // forced is passed through unchanged, as in the other unbind and unsubscribe raisers.
        builtArgs.__forced = forced;
        UnsubscribeSuccessArgs args = builtArgs;
        
        SingleAction<UnsubscribeSuccessArgs> onUnsubscribeSuccess = _onUnsubscribeSuccess;
        if (onUnsubscribeSuccess != null)
        {
            raiseAction(onUnsubscribeSuccess, args, "Client -> OnUnsubscribeSuccess");
        }
        if (unsubscribeArgs.getOnSuccess() != null)
        {
            raiseAction(unsubscribeArgs.getOnSuccess(), args, "Client -> Unsubscribe -> OnSuccess");
        }
    }

    /**
     * Routes one incoming message to notify, server-action or channel handlers and returns the
     * possibly adjusted reconnectAfter.
     */
    private int receiveMessage(Message message, int reconnectAfter) throws Exception
    {
        String bayeuxChannel = message.getBayeuxChannel();
        // When bayeuxChannel is null, this compares null with a literal, which is false. A message
        // without a channel therefore falls through to regular channel delivery.
        if (bayeuxChannel == null ? bayeuxChannel == "/meta/notify" : bayeuxChannel.equals("/meta/notify"))
        {
            String tag = message.getTag();
            // Only notify messages tagged "fm.server" carry a server action. Their data JSON is
            // parsed as a Message of its own and dispatched by processServerAction, and it never
            // reaches onNotify.
            if (tag == null ? tag == "fm.server" : tag.equals("fm.server"))
            {
                Message serverAction = Message.fromJson(message.getDataJson());
                reconnectAfter = processServerAction(serverAction, reconnectAfter);
            }
            else
            {
                SingleAction<NotifyReceiveArgs> onNotify = _onNotify;
                if (onNotify != null)
                {
                    reconnectAfter = raiseNotifyDelivery(onNotify, message, reconnectAfter);
                }
            }
            // Notify messages always return here, so they are never matched against channel
            // receivers or parked as pending.
            return reconnectAfter;
        }

        ArrayList<SingleAction<SubscribeReceiveArgs>> list = new ArrayList<SingleAction<SubscribeReceiveArgs>>();
        ArrayList<HashMap<String, Object>> propertiesList = new ArrayList<HashMap<String, Object>>();
        // Custom receivers are gathered before subscribed ones, so on a channel both listen to,
        // custom handlers run first.
        synchronized (_customOnReceivesLock)
        {
            // Gather all receivers (custom).
            for (String outerKey : HashMapExtensions.getKeys(_customOnReceives))
            {
                HashMap<String, SingleAction<SubscribeReceiveArgs>> dictionary = HashMapExtensions.getItem(_customOnReceives).get(outerKey);
                for (String innerKey : HashMapExtensions.getKeys(dictionary))
                {
                    String channelKey = innerKey;
                    // A null inner key matches only a message whose channel is also null.
                    if (channelKey == null ? channelKey == message.getChannel() : channelKey.equals(message.getChannel()))
                    {
                        list.add(HashMapExtensions.getItem(dictionary).get(innerKey));
                        // Custom receivers carry no dynamic properties. An empty map is added
                        // anyway so propertiesList stays index-aligned with list.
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
                    String channelKey = innerKey;
                    if (channelKey == null ? channelKey == message.getChannel() : channelKey.equals(message.getChannel()))
                    {
                        list.add(HashMapExtensions.getItem(dictionary).get(innerKey));
                        HashMap<String, Object> dictionary2 = null;
                        Holder<HashMap<String, Object>> propertiesHolder = new Holder<HashMap<String, Object>>(dictionary2);
                        // Dynamic properties are stored per subscription under
                        // Client.getSubscribeKey(innerKey, outerKey), not under the channel alone.
                        // Two subscriptions to the same channel can therefore deliver different
                        // properties.
                        boolean hasProperties = HashMapExtensions.tryGetValue(_subscribedDynamicProperties, Client.getSubscribeKey(innerKey, outerKey), propertiesHolder);
                        dictionary2 = propertiesHolder.getValue();
                        // A subscription with no stored properties gets a fresh empty map, so a
                        // handler never receives null from this path.
                        dictionary2 = hasProperties ? dictionary2 : new HashMap<String, Object>();
                        propertiesList.add(dictionary2);
                    }
                }
            }
            // The count covers custom and subscribed receivers together, so a message is parked
            // only when neither map has a handler for its channel. The check runs while still
            // holding the subscribed lock, which means _pendingReceives is only written under
            // _subscribedOnReceivesLock.
            if (ArrayListExtensions.getCount(list) == 0)
            {
                // No receivers found.  Save as a pending receive, if any are added later.
                ArrayList<Message> list3 = null;
                Holder<ArrayList<Message>> pendingHolder = new Holder<ArrayList<Message>>(list3);
                // The pending list for a channel is created on the first unmatched message and
                // appended to after that. Messages keep arrival order per channel, and no handler
                // or properties lookup runs for them here.
                boolean hasPending = HashMapExtensions.tryGetValue(_pendingReceives, message.getChannel(), pendingHolder);
                list3 = pendingHolder.getValue();
                if (!hasPending)
                {
                    list3 = new ArrayList<Message>();
                    HashMapExtensions.getItem(_pendingReceives).put(message.getChannel(), list3);
                }

                list3.add(message);
                // A parked message leaves reconnectAfter unchanged, because no receive handler saw
                // it.
                return reconnectAfter;
            }
        }

        // Handlers run only after both locks are released, and they iterate the local snapshot in
        // list. A handler that adds or removes receivers therefore changes only later messages,
        // not the current delivery.
        for (int i = 0; i < ArrayListExtensions.getCount(list); i++)
        {
            SingleAction<SubscribeReceiveArgs> onReceive = ArrayListExtensions.getItem(list).get(i);
            HashMap<String, Object> dictionary = null;
            if (i < ArrayListExtensions.getCount(propertiesList))
            {
                dictionary = ArrayListExtensions.getItem(propertiesList).get(i);
            }
            // reconnectAfter is threaded through every handler in turn. Each one sees the value
            // left by the previous one, so the last handler's value is the one returned. For
            // example, 0 in, a first handler sets 5, a second leaves it, and 5 is returned.
            reconnectAfter = raiseSubscribeDelivery(onReceive, dictionary, message, reconnectAfter);
        }
        return reconnectAfter;
    }

}
