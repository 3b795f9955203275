package fm.websync;
import fm.AsyncException;
import fm.DoubleAction;
import fm.HashMapExtensions;
import fm.SingleAction;
import fm.SingleFunction;
import fm.StringExtensions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>Represents a WebSync publish/subscribe client.</p>
 */
public class Client extends BaseClient
{
  //region Fields

  private HashMap<String, Record> _boundRecords;

  private Object _boundRecordsLock;

  /**
   * The connection type starts as LongPolling and is reported to connect-success handlers and
   * notify receivers.
   */
  private ConnectionType _connectionType = ConnectionType.LongPolling;

  private SingleAction<BindCompleteArgs> _onBindComplete;

  private SingleAction<BindFailureArgs> _onBindFailure;

  private SingleAction<BindSuccessArgs> _onBindSuccess;

  private SingleAction<ConnectCompleteArgs> _onConnectComplete;

  private SingleAction<ConnectFailureArgs> _onConnectFailure;

  private SingleAction<ConnectSuccessArgs> _onConnectSuccess;

  private SingleAction<DisconnectCompleteArgs> _onDisconnectComplete;

  private SingleAction<NotifyCompleteArgs> _onNotifyComplete;

  private SingleAction<NotifyFailureArgs> _onNotifyFailure;

  private SingleAction<NotifySuccessArgs> _onNotifySuccess;

  private SingleAction<PublishCompleteArgs> _onPublishComplete;

  private SingleAction<PublishFailureArgs> _onPublishFailure;

  private SingleAction<PublishSuccessArgs> _onPublishSuccess;

  private SingleAction<ServerBindArgs> _onServerBind;

  /**
   * Unlike the other handlers, this one returns a value: the receive action to use for the
   * channels the server subscribed.
   */
  private SingleFunction<ServerSubscribeArgs, SingleAction<SubscribeReceiveArgs>> _onServerSubscribe;

  private HashMap<String, ArrayList<String>> _subscribedChannels;

  private Object _subscribedChannelsLock;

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

    // Extensions come from the response together with the bind arguments, so they are available
    // even when the response carries none.
    newArgs.setExtensions(getExtensions(responseArgs.getResponse(), bindArgs));

    newArgs.setIsRebind(bindArgs.getIsRebind());

    newArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));

    newArgs.setClient(this);

    newArgs.setDynamicProperties(bindArgs.getDynamicProperties());

    final BindCompleteArgs args = newArgs;

    // The field is copied to a local before the null check so that a handler cleared by another
    // thread between the check and the call cannot cause a NullPointerException.
    final SingleAction<BindCompleteArgs> onBindComplete = _onBindComplete;

    if (onBindComplete != null)
    {
      // The client-wide handler always runs before the per-call OnComplete callback.
      raiseAction(onBindComplete, args, "Client -> OnBindComplete");
    }

    if (bindArgs.getOnComplete() != null)
    {
      raiseAction(bindArgs.getOnComplete(),
        args,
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

    // The records are taken from the response together with the bind arguments, so failure
    // handlers see records even when the response is absent or incomplete.
    newArgs.__records = getRecordsForBind(responseArgs.getResponse(), bindArgs);

    newArgs.setException(responseArgs.getException());

    newArgs.setExtensions(getExtensions(responseArgs.getResponse(), bindArgs));

    newArgs.setIsRebind(bindArgs.getIsRebind());

    newArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));

    newArgs.setClient(this);

    newArgs.setDynamicProperties(bindArgs.getDynamicProperties());

    final BindFailureArgs args = newArgs;

    final SingleAction<BindFailureArgs> onBindFailure = _onBindFailure;

    if (onBindFailure != null)
    {
      raiseAction(onBindFailure, args, "Client -> OnBindFailure");
    }

    if (bindArgs.getOnFailure() != null)
    {
      // Only the per-call OnFailure callback can change the retry decision. The client-wide
      // handler above runs before retry is set on the args and its result is not read. With no
      // per-call callback, the incoming value is returned unchanged.
      retry = raiseRetriable(bindArgs.getOnFailure(),
        retry,
        args,
        "Client -> Bind -> OnFailure");
    }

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

    newArgs.__records = getRecordsForBind(responseArgs.getResponse(), bindArgs);

    newArgs.setExtensions(getExtensions(responseArgs.getResponse(), bindArgs));

    newArgs.setIsRebind(bindArgs.getIsRebind());

    newArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));

    newArgs.setClient(this);

    newArgs.setDynamicProperties(bindArgs.getDynamicProperties());

    final BindSuccessArgs args = newArgs;

    final SingleAction<BindSuccessArgs> onBindSuccess = _onBindSuccess;

    if (onBindSuccess != null)
    {
      raiseAction(onBindSuccess, args, "Client -> OnBindSuccess");
    }

    if (bindArgs.getOnSuccess() != null)
    {
      raiseAction(bindArgs.getOnSuccess(),
        args,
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
    // The exception and response from the outcome are copied onto the args before the event is
    // raised, so handlers can inspect both.
    args.setException(responseArgs.getException());

    args.setResponse(responseArgs.getResponse());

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

    newArgs.setExtensions(getExtensions(responseArgs.getResponse(), connectArgs));

    newArgs.setIsReconnect(connectArgs.getIsReconnect());

    newArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));

    newArgs.setClient(this);

    newArgs.setDynamicProperties(connectArgs.getDynamicProperties());

    final ConnectCompleteArgs args = newArgs;

    final SingleAction<ConnectCompleteArgs> onConnectComplete = _onConnectComplete;

    if (onConnectComplete != null)
    {
      raiseAction(onConnectComplete, args, "Client -> OnConnectComplete");
    }

    if (connectArgs.getOnComplete() != null)
    {
      raiseAction(connectArgs.getOnComplete(),
        args,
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

    newArgs.setException(responseArgs.getException());

    newArgs.setExtensions(getExtensions(responseArgs.getResponse(), connectArgs));

    newArgs.setIsReconnect(connectArgs.getIsReconnect());

    newArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));

    newArgs.setClient(this);

    newArgs.setDynamicProperties(connectArgs.getDynamicProperties());

    final ConnectFailureArgs args = newArgs;

    final SingleAction<ConnectFailureArgs> onConnectFailure = _onConnectFailure;

    if (onConnectFailure != null)
    {
      raiseAction(onConnectFailure, args, "Client -> OnConnectFailure");
    }

    if (connectArgs.getOnFailure() != null)
    {
      retry = raiseRetriable(connectArgs.getOnFailure(),
        retry,
        args,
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

    // Only the success args carry the connection type; the complete and failure args are not given
    // it.
    newArgs.setConnectionType(_connectionType);

    newArgs.setIsReconnect(connectArgs.getIsReconnect());

    newArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));

    newArgs.setClient(this);

    newArgs.setDynamicProperties(connectArgs.getDynamicProperties());

    final ConnectSuccessArgs args = newArgs;

    final SingleAction<ConnectSuccessArgs> onConnectSuccess = _onConnectSuccess;

    if (onConnectSuccess != null)
    {
      raiseAction(onConnectSuccess, args, "Client -> OnConnectSuccess");
    }

    if (connectArgs.getOnSuccess() != null)
    {
      raiseAction(connectArgs.getOnSuccess(),
        args,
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

    newArgs.setException(responseArgs.getException());

    newArgs.setExtensions(getExtensions(responseArgs.getResponse(), disconnectArgs));

    newArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));

    newArgs.setClient(this);

    newArgs.setDynamicProperties(disconnectArgs.getDynamicProperties());

    final DisconnectCompleteArgs args = newArgs;

    final SingleAction<DisconnectCompleteArgs> onDisconnectComplete = _onDisconnectComplete;

    if (onDisconnectComplete != null)
    {
      raiseAction(onDisconnectComplete, args, "Client -> OnDisconnectComplete");
    }

    if (disconnectArgs.getOnComplete() != null)
    {
      raiseAction(disconnectArgs.getOnComplete(),
        args,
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
    // The client is set on the args even when no event method is attached.
    args.setClient(this);

    if (eventMethod != null)
    {
      try
      {
        eventMethod.invoke(this, args);
      }
      catch(Exception exception)
      {
        // Exceptions thrown by the event method are not rethrown here. They go to the
        // unhandled-exception handler and, if it returns false, to AsyncException.asyncThrow under
        // a name like "Client -> OnConnectRequest".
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

    // The unbind arguments are only built while the lock is held; the handlers run after it is
    // released, so a handler that binds or unbinds can take the lock again without waiting on this
    // method, and _boundRecords cannot change under the loop.
    synchronized(_boundRecordsLock)
    {
      for (String key : HashMapExtensions.getKeys(_boundRecords))
      {
        // Each bound record gets its own UnbindArgs with a one-element record array, so handlers
        // see one unbind per record, never a batch.
        UnbindArgs item = new UnbindArgs(new Record[] { HashMapExtensions.getItem(_boundRecords).get(key) });

        item.setRequestUrl(inputArgs.getRequestUrl());

        item.setSynchronous(inputArgs.getSynchronous());

        item.setIsRetry(inputArgs.getIsRetry());

        // Extensions are computed separately for each item, from the same response and input
        // arguments.
        item.setExtensions(getExtensions(responseArgs.getResponse(), inputArgs));

        item.setDynamicProperties(inputArgs.getDynamicProperties());

        unbinds.add(item);
      }
    }

    for (UnbindArgs unbindArgs : unbinds)
    {
      // For every forced unbind, success is raised before complete, with true passed as the last
      // argument to both.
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

    // The same snapshot-then-raise order as for forced unbinds: arguments are collected under the
    // lock and the handlers run after it is released.
    synchronized(_subscribedChannelsLock)
    {
      for (String key : HashMapExtensions.getKeys(_subscribedChannels))
      {
        // Each channel under a key becomes its own unsubscribe that carries that key. A key
        // holding two channels gives two UnsubscribeArgs, each with one channel and the same key.
        for (String channel : HashMapExtensions.getItem(_subscribedChannels).get(key))
        {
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

    for (UnsubscribeArgs unsubscribeArgs : unsubscribes)
    {
      // Success is raised before complete for each forced unsubscribe, with true passed as the
      // last argument to both.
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
    // Plain function raises always use automatic thread management (preRaise and postRaise).
    return this.raiseFunctionManual(callback, args, source, false);
  }

  /**
   * <p>Raises a function and returns its value, optionally with manual thread management.</p>
   * <p>This is an internal helper method.</p>
   */
  private <T, R> R raiseFunctionManual(final SingleFunction<T, R> callback, final T args, final String source, final boolean manualThreadManagement) throws Exception
  {
    // With manual thread management, preRaise and postRaise are skipped and the caller is
    // responsible for the thread bookkeeping.
    if (manualThreadManagement)
    {
      try
      {
        return callback.invoke(args);
      }
      catch (Exception exception)
      {
        // A callback exception is offered to the unhandled-exception handler first, and is only
        // passed to AsyncException.asyncThrow when that handler returns false.
        if (!super.raiseUnhandledException(exception))
        {
          AsyncException.asyncThrow(exception, source);
        }

        // After a callback exception the result is null, which callers cannot tell apart from a
        // callback that returned null.
        return null;
      }
    }
    else
    {
      // The thread id is read once, so postRaise gets the same id that preRaise did.
      final String threadId = getThreadId();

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
        // postRaise is in finally so that it pairs with preRaise even when the callback throws.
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

    final NotifyCompleteArgs args = newArgs;

    final SingleAction<NotifyCompleteArgs> onNotifyComplete = _onNotifyComplete;

    if (onNotifyComplete != null)
    {
      raiseAction(onNotifyComplete, args, "Client -> OnNotifyComplete");
    }

    if (notifyArgs.getOnComplete() != null)
    {
      raiseAction(notifyArgs.getOnComplete(),
        args,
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
    final NotifyReceiveArgs newArgs = new NotifyReceiveArgs(response.__dataJson,
      response.__dataBytes,
      _connectionType,
      reconnectAfter);

    newArgs.setExtensions(response.getExtensions());

    newArgs.setTimestamp(getTimestamp(response));

    newArgs.setClient(this);

    final NotifyReceiveArgs args = newArgs;

    if (onReceive != null)
    {
      // Delivery is raised with manual thread management (true), so preRaise and postRaise are not
      // called for it.
      raiseActionManual(onReceive, args, "Client -> OnNotify", true);
    }

    // The value is read back from the args after the handler has run, so a change made by the
    // handler is what the caller gets. With no handler, the value is whatever the args were built
    // with.
    return args.getReconnectAfter();
  }

  /**
   * <p>Raises a failure event for the current notify.</p>
   * <p>This is an internal helper method.</p>
   */
  private boolean raiseNotifyFailure(final NotifyArgs notifyArgs, final ClientResponseArgs responseArgs, boolean retry) throws Exception
  {
    //region Raise the failure event.

    final NotifyFailureArgs newArgs = new NotifyFailureArgs();

    // The JSON and byte payloads are both resolved from the response and the notify arguments;
    // each may be null depending on which form was sent.
    newArgs.__dataJson = getDataJsonForNotify(responseArgs.getResponse(), notifyArgs);
    newArgs.__dataBytes = getDataBytesForNotify(responseArgs.getResponse(), notifyArgs);

    newArgs.setException(responseArgs.getException());

    newArgs.setExtensions(getExtensions(responseArgs.getResponse(), notifyArgs));

    newArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));

    newArgs.setClient(this);

    newArgs.setDynamicProperties(notifyArgs.getDynamicProperties());

    final NotifyFailureArgs args = newArgs;

    final SingleAction<NotifyFailureArgs> onNotifyFailure = _onNotifyFailure;

    if (onNotifyFailure != null)
    {
      raiseAction(onNotifyFailure, args, "Client -> OnNotifyFailure");
    }

    if (notifyArgs.getOnFailure() != null)
    {
      retry = raiseRetriable(notifyArgs.getOnFailure(),
        retry,
        args,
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

    final NotifySuccessArgs args = newArgs;

    final SingleAction<NotifySuccessArgs> onNotifySuccess = _onNotifySuccess;

    if (onNotifySuccess != null)
    {
      raiseAction(onNotifySuccess, args, "Client -> OnNotifySuccess");
    }

    if (notifyArgs.getOnSuccess() != null)
    {
      raiseAction(notifyArgs.getOnSuccess(),
        args,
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

    final PublishCompleteArgs args = newArgs;

    final SingleAction<PublishCompleteArgs> onPublishComplete = _onPublishComplete;

    if (onPublishComplete != null)
    {
      raiseAction(onPublishComplete, args, "Client -> OnPublishComplete");
    }

    if (publishArgs.getOnComplete() != null)
    {
      raiseAction(publishArgs.getOnComplete(),
        args,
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

    // The channel and the payload are resolved from the response together with the publish
    // arguments, so handlers get values even if the response lacks them.
    newArgs.__channel = getChannelForPublish(responseArgs.getResponse(), publishArgs);
    newArgs.__dataJson = getDataJsonForPublish(responseArgs.getResponse(), publishArgs);
    newArgs.__dataBytes = getDataBytesForPublish(responseArgs.getResponse(), publishArgs);

    newArgs.setException(responseArgs.getException());

    newArgs.setExtensions(getExtensions(responseArgs.getResponse(), publishArgs));

    newArgs.setTimestamp(getTimestamp(responseArgs.getResponse()));

    newArgs.setClient(this);

    newArgs.setDynamicProperties(publishArgs.getDynamicProperties());

    final PublishFailureArgs args = newArgs;

    final SingleAction<PublishFailureArgs> onPublishFailure = _onPublishFailure;

    if (onPublishFailure != null)
    {
      raiseAction(onPublishFailure, args, "Client -> OnPublishFailure");
    }

    if (publishArgs.getOnFailure() != null)
    {
      retry = raiseRetriable(publishArgs.getOnFailure(),
        retry,
        args,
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

    final PublishSuccessArgs args = newArgs;

    final SingleAction<PublishSuccessArgs> onPublishSuccess = _onPublishSuccess;

    if (onPublishSuccess != null)
    {
      raiseAction(onPublishSuccess, args, "Client -> OnPublishSuccess");
    }

    if (publishArgs.getOnSuccess() != null)
    {
      raiseAction(publishArgs.getOnSuccess(),
        args,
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
    raiseEvent(eventMethod, args, eventName);

    // The request goes ahead unless a handler set Cancel. Returning true means "proceed".
    return !args.getCancel();
  }

  /**
   * <p>Raises a response event.</p>
   * <p>This is an internal helper method.</p>
   */
  private <T extends BaseClientResponseEventArgs> void raiseResponseEvent(final DoubleAction<Client, T> eventMethod, final T args, final String eventName, final ClientResponseArgs responseArgs) throws Exception
  {
    // The exception and response are copied onto the args first, so they are already set when the
    // handler runs.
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
    // The args are seeded with the incoming retry value so the callback sees it and may override
    // it. Whatever the callback leaves in the args is returned.
    args.setRetry(retry);

    raiseAction(callback, args, source);

    return args.getRetry();
  }

  /**
   * <p>Raises a send exception.</p>
   * <p>This is an internal helper method.</p>
   */
  private void raiseSendException(final ClientSendState state, final Exception exception)
  {
    // Every request in the batch gets its callback invoked with the same exception and no
    // response. Its own dynamic properties are copied over so the callback can tell which request
    // failed.
    for (final ClientRequest request : state.getRequests())
    {
      final ClientResponseArgs response = new ClientResponseArgs();

      response.setDynamicProperties(request.getDynamicProperties());

      response.setException(exception);

      request.getCallback().invoke(response);
    }
  }

  /**
   * <p>Raises the ServerBind event using the specified parameters.</p>
   * <p>This is an internal helper method.</p>
   */
  private void raiseServerBind(final Message serverAction) throws Exception
  {
    // The handler is read into a local once, so the null check and the call use the same value
    // even if it is replaced concurrently.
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
    final SingleFunction<ServerSubscribeArgs, SingleAction<SubscribeReceiveArgs>> onServerSubscribe = _onServerSubscribe;

    if (onServerSubscribe != null)
    {
      final ServerSubscribeArgs args = new ServerSubscribeArgs();

      args.__channels = serverAction.getChannels();

      args.setExtensions(serverAction.getExtensions());

      args.setTimestamp(serverAction.getTimestamp());

      args.setClient(this);

      // This returns null both when the handler returns null and when it throws, as with no
      // handler at all.
      return raiseFunction(onServerSubscribe, args, "Client -> OnServerSubscribe");
    }
    else
    {
      // A null here means no receive action is attached for the server-initiated subscribe.
      return null;
    }
  }

  //endregion
}
