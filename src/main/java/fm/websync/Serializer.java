/*
 * Converts the websync protocol objects (messages, notifications, publications, advice, records,
 * subscriptions and client descriptions) to and from JSON text by plugging per-type callbacks into
 * the generic object and array helpers of fm.Serializer. Each deserializer hands fm.Serializer a
 * factory that builds an empty instance through a createX method, plus a callback that receives
 * one property name and that property's raw JSON at a time. The matching ...Callback method
 * switches on the name, decodes the value and calls the setter, ignoring names it does not handle.
 * Each serializer supplies a callback that fills a map from property name to already-encoded JSON,
 * which fm.Serializer assembles into the object. Nested values such as advice, extensions and
 * records recurse through this same class, and exceptions raised while handling one property are
 * caught inside the anonymous callbacks, so they never reach fm.Serializer.
 */
package fm.websync;

import fm.ArrayExtensions;
import fm.DateExtensions;
import fm.DeserializeCallback;
import fm.EmptyFunction;
import fm.HashMapExtensions;
import fm.IntegerExtensions;
import fm.IntegerHolder;
import fm.NullableBoolean;
import fm.NullableDate;
import fm.NullableGuid;
import fm.ParseAssistant;
import fm.SerializeCallback;
import fm.StringExtensions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Every member except the constructor is static and no field exists, so the methods share no state
 * between calls and need no instance.
 */
class Serializer {

  /**
   * Factories called from the deserializers' EmptyFunction callbacks; each call returns a new
   * object, so no instance is shared between two parses.
   */
  static Advice createAdvice() {
    return new Advice();
  }

  static BaseAdvice createBaseAdvice() {
    return new BaseAdvice();
  }

  /**
   * Bound records decode into a plain map keyed by record key; it starts empty and
   * deserializeBoundRecordsCallback adds one entry per JSON property.
   */
  static HashMap<String, Record> createBoundRecords() {
    return new HashMap<String, fm.websync.Record>();
  }

  static Extensions createExtensions() {
    return new Extensions();
  }

  static Message createMessage() {
    return new Message();
  }

  static Notification createNotification() {
    return new Notification();
  }

  static NotifyingClient createNotifyingClient() {
    return new NotifyingClient();
  }

  static Publication createPublication() {
    return new Publication();
  }

  static PublishingClient createPublishingClient() {
    return new PublishingClient();
  }

  /**
   * Record's constructor needs a key, so "key" is given here; deserializeRecordCallback replaces
   * it when the JSON carries a "key" property, otherwise the record keeps it.
   */
  static Record createRecord()
      throws Exception {
    return new Record("key");
  }

  static SubscribedClient createSubscribedClient() {
    return new SubscribedClient();
  }

  /**
   * Subscription's constructor needs a channel, so "/" is given here and replaced when the JSON
   * carries a "channel" property; only the two subscription deserializers call this.
   */
  private static Subscription createSubscription()
      throws Exception {
    return new Subscription("/");
  }

  /**
   * Deserializes an advice object.
   * @param adviceJson An JSON-serialized advice.
   * @return A deserialized advice object.
   */
  public static Advice deserializeAdvice(String adviceJson)
      throws Exception {
      // fm.Serializer calls the first callback to get an empty Advice, then the second once per
      // JSON property with the property name and the raw JSON of its value.
      return fm.Serializer.deserializeObjectFast(adviceJson, new fm.EmptyFunction<Advice>()
        {
          public Advice invoke() {
            Advice returnResult = null;

            {
              try {
                  // If construction throws, the factory hands null to fm.Serializer instead of
                  // letting the exception escape the EmptyFunction.
                  returnResult = Serializer.createAdvice();
              }
              catch (Exception e) {
              }
            }

            return returnResult;
          }
        }, new DeserializeCallback<Advice>() {
          public void invoke(Advice storage, String name, String valueJson) {
            {
              try { 
                  // A failure in one property, for example an unrecognized reconnect string, is
                  // swallowed here, so that property stays unset and the exception never reaches
                  // fm.Serializer.
                  deserializeAdviceCallback(storage, name, valueJson);
              }
              catch (Exception e) {
              }
            }
          }
        });
  }

  /**
   * Advice adds per-transport sub-advice on top of the BaseAdvice fields: each of the three
   * transport keys holds a nested connection-advice object decoded recursively, and every other
   * key goes to the base-advice handler, which accepts an Advice because Advice is a BaseAdvice.
   */
  static void deserializeAdviceCallback(Advice advice, String name, String valueJson)
      throws Exception
  {
    String key = name;
    if (key.equals("websocket")) {
      advice.setWebSocket(deserializeBaseAdvice(valueJson));
    }
    else if (key.equals("long-polling")) {
      advice.setLongPolling(deserializeBaseAdvice(valueJson));
    }
    else if (key.equals("callback-polling")) {
      advice.setCallbackPolling(deserializeBaseAdvice(valueJson));
    }
    else {
      // Top-level keys such as "interval", "hosts" and "reconnect" are decoded here; names the
      // base handler does not know are ignored there.
      deserializeBaseAdviceCallback(advice, name, valueJson);
    }
  }

  /**
   * Deserializes a connection advice object.
   * @param baseAdviceJson An JSON-serialized connection advice.
   * @return A deserialized connection advice object.
   */
  public static BaseAdvice deserializeBaseAdvice(String baseAdviceJson)
      throws Exception {
      // Same factory-plus-callback pattern as deserializeAdvice, producing a BaseAdvice; the
      // nested transport entries of an advice decode through this method too.
      return fm.Serializer.deserializeObjectFast(baseAdviceJson, new fm.EmptyFunction<BaseAdvice>()
        {
          public BaseAdvice invoke() {
            BaseAdvice returnResult = null;

            {
              try {
                  returnResult = Serializer.createBaseAdvice();
              }
              catch (Exception e) {
              }
            }

            return returnResult;
          }
        }, new DeserializeCallback<BaseAdvice>() {
          public void invoke(BaseAdvice storage, String name, String valueJson) {
            {
              try { 
                  // Exceptions from a single property, such as an unknown reconnect value, stop
                  // only that property.
                  deserializeBaseAdviceCallback(storage, name, valueJson);
              }
              catch (Exception e) {
              }
            }
          }
        });
  }

  /**
   * Recognizes exactly three keys: "hosts" as a string array, "interval" passed to setInterval as
   * fm.Serializer decodes it, and "reconnect"; a null name or any other name leaves the object
   * untouched.
   */
  static void deserializeBaseAdviceCallback(BaseAdvice baseAdvice, String name, String valueJson)
      throws Exception
  {
    String key = name;
    if (key != null) {
      if (!key.equals("hosts")) {
        if (key.equals("interval")) {
          baseAdvice.setInterval(fm.Serializer.deserializeInteger(valueJson));
        }
        else {
          if (key.equals("reconnect")) {
            // deserializeReconnect throws for strings other than retry, handshake and none, and
            // the calling wrapper swallows that, so reconnect simply stays unset. The enum is
            // wrapped in NullableReconnect, whose has-value flag serializeBaseAdviceCallback
            // checks before writing the key.
            baseAdvice.setReconnect(new NullableReconnect(deserializeReconnect(valueJson)));
          }
        }
      }
      else {
        // Hosts come from a JSON array of strings and are written back by
        // serializeBaseAdviceCallback only when non-null.
        baseAdvice.setHosts(fm.Serializer.deserializeStringArray(valueJson));
      }
    }
  }

  /**
   * Deserializes a collection of bound records.
   * @param boundRecordsJson An JSON-serialized collection of bound records.
   * @return A deserialized collection of bound records.
   */
  public static HashMap<String, Record> deserializeBoundRecords(String boundRecordsJson)
      throws Exception {
      // Uses fm.Serializer.deserializeObject rather than the Fast variant used by the other object
      // decoders; the map itself is the storage object, so each JSON property becomes one entry.
      return fm.Serializer.deserializeObject(boundRecordsJson, new fm.EmptyFunction<HashMap<String, fm.websync.Record>>()
        {
          public HashMap<String, Record> invoke() {
            HashMap<String, Record> returnResult = null;

            {
              try {
                  returnResult = Serializer.createBoundRecords();
              }
              catch (Exception e) {
              }
            }

            return returnResult;
          }
        }, new DeserializeCallback<HashMap<String, Record>>() {
          public void invoke(HashMap<String, Record> storage, String name, String valueJson) {
            {
              try { 
                  deserializeBoundRecordsCallback(storage, name, valueJson);
              }
              catch (Exception e) {
              }
            }
          }
        });
  }

  /**
   * Each JSON property becomes one Record whose key is the property name and whose value is that
   * property's JSON kept as raw text; a repeated name replaces the earlier entry through
   * HashMap.put. Example: {"a":1,"b":{"x":2}} gives record a with value JSON 1 and record b with
   * value JSON {"x":2}.
   */
  static void deserializeBoundRecordsCallback(HashMap<String, Record> boundRecords, String name, String valueJson)
      throws Exception
  {
    HashMapExtensions.getItem(boundRecords).put(name, new Record(name, fm.Serializer.deserializeRaw(valueJson)));
  }

  /** Deserializes a connection type. */
  public static ConnectionType deserializeConnectionType(String connectionTypeJson)
      throws Exception
  {
    // The value is unquoted as a JSON string first, then matched exactly and case-sensitively
    // against the wire names that serializeConnectionType writes.
    String text = fm.Serializer.deserializeString(connectionTypeJson);
    if (text.equals("long-polling")) {
      return ConnectionType.LongPolling;
    }
    else if (text.equals("callback-polling")) {
      return ConnectionType.CallbackPolling;
    }
    else if (text.equals("websocket")) {
      return ConnectionType.WebSocket;
    }
    else if (text.equals("iframe")) {
      return ConnectionType.IFrame;
    }
    else if (text.equals("flash")) {
      return ConnectionType.Flash;
    }
    // Any other name maps to ConnectionType.Unknown instead of throwing, so an array listing an
    // unfamiliar transport still decodes, with that element marked Unknown.
    return ConnectionType.Unknown;
  }

  /**
   * Deserializes an array of connection types.
   * @param connectionTypesJson A JSON-serialized array.
   * @return A deserialzed array.
   */
  public static ConnectionType [] deserializeConnectionTypeArray(String connectionTypesJson)
      throws Exception
  {
    // Rejects anything that is not a bracketed array: null or empty input, the literal null, fewer
    // than two characters, or a missing opening or closing bracket all return null rather than
    // throwing.
    if (StringExtensions.isNullOrEmpty(connectionTypesJson) || connectionTypesJson.equals("null") || StringExtensions.getLength(connectionTypesJson) < 2 || connectionTypesJson.charAt(0) != '[' || connectionTypesJson.charAt(StringExtensions.getLength(connectionTypesJson) - 1) != ']') {
      return null;
    }
    // Keeps only the text between the brackets; for ["websocket","flash"] this leaves
    // "websocket","flash".
    connectionTypesJson = StringExtensions.substring(connectionTypesJson, 1, StringExtensions.getLength(connectionTypesJson) - 2);
    // "[]" holds no elements.
    if (StringExtensions.isNullOrEmpty(connectionTypesJson)) {
      return new ConnectionType[0];
    }
    // Splits on every comma and decodes each piece as a quoted string; in the example above the
    // two pieces become WebSocket and Flash, giving an array of length two.
    String[] parts = StringExtensions.split(connectionTypesJson, new char [] { ',' });
    ConnectionType[] array = new ConnectionType[ArrayExtensions.getLength(parts)];
    for (int i = 0; i < ArrayExtensions.getLength(parts); i++) {
      array[i] = deserializeConnectionType(parts[i]);
    }
    return array;
  }

  /**
   * Deserializes a collection of extensions.
   * @param extensionsJson An JSON-serialized collection of extensions.
   * @return A deserialized collection of extensions.
   */
  public static Extensions deserializeExtensions(String extensionsJson)
      throws Exception {
      // Extensions decode property by property into one Extensions object, each value kept as raw
      // JSON.
      return fm.Serializer.deserializeObjectFast(extensionsJson, new fm.EmptyFunction<Extensions>()
        {
          public Extensions invoke() {
            Extensions returnResult = null;

            {
              try {
                  returnResult = Serializer.createExtensions();
              }
              catch (Exception e) {
              }
            }

            return returnResult;
          }
        }, new DeserializeCallback<Extensions>() {
          public void invoke(Extensions storage, String name, String valueJson) {
            {
              try { 
                  // A failure on one extension is swallowed, so the other extensions are still
                  // stored.
                  deserializeExtensionsCallback(storage, name, valueJson);
              }
              catch (Exception e) {
              }
            }
          }
        });
  }

  /**
   * Every name is accepted and its value stored verbatim as raw JSON, so an extensions object
   * keeps whatever keys it arrived with and consumers decode the values themselves.
   */
  static void deserializeExtensionsCallback(Extensions extensions, String name, String valueJson)
      throws Exception
  {
    extensions.setValueJson(name, fm.Serializer.deserializeRaw(valueJson), false);
  }

  /**
   * Deserializes a message.
   * @param messageJson A JSON-serialized message.
   * @return A deserialzed message.
   */
  public static Message deserializeMessage(String messageJson)
      throws Exception {
      // Each message property goes through deserializeMessageCallback, which switches validation
      // off while it assigns that property.
      return fm.Serializer.deserializeObjectFast(messageJson, new fm.EmptyFunction<Message>()
        {
          public Message invoke() {
            Message returnResult = null;

            {
              try {
                  returnResult = Serializer.createMessage();
              }
              catch (Exception e) {
              }
            }

            return returnResult;
          }
        }, new DeserializeCallback<Message>() {
          public void invoke(Message storage, String name, String valueJson) {
            {
              try { 
                  deserializeMessageCallback(storage, name, valueJson);
              }
              catch (Exception e) {
                  // deserializeMessageCallback disables validation before assigning and re-enables
                  // it only as its last step, so when a decoder or setter throws midway, this
                  // restores validation that would otherwise stay off.
                  storage.setValidate(true);
              }
            }
          }
        });
  }

  /**
   * Deserializes an array of messages.
   * @param messagesJson A JSON-serialized array.
   * @return A deserialzed array.
   */
  public static Message [] deserializeMessageArray(String messagesJson)
      throws Exception {
      // fm.Serializer applies this factory and callback to each object in a JSON array, so every
      // element gets its own Message from createMessage.
      ArrayList<Message> list = fm.Serializer.deserializeObjectArrayFast(messagesJson, new fm.EmptyFunction<Message>()
        {
          public Message invoke() {
            Message returnResult = null;

            {
              try {
                  returnResult = Serializer.createMessage();
              }
              catch (Exception e) {
              }
            }

            return returnResult;
          }
        }, new DeserializeCallback<Message>() {
          public void invoke(Message storage, String name, String valueJson) {
            {
              try { 
                  deserializeMessageCallback(storage, name, valueJson);
              }
              catch (Exception e) {
                  // As in deserializeMessage, re-enables validation that a property failing midway
                  // would leave switched off.
                  storage.setValidate(true);
              }
            }
          }
        });
      // A null list from fm.Serializer is returned as null, which callers must tell apart from an
      // empty array of length zero.
      if (list == null)
        return null;
      // Passing a zero-length array lets ArrayList.toArray allocate a Message array of exactly the
      // list's size.
      return list.toArray(new Message[0]);
  }

  /**
   * Maps each Bayeux message property name to its decoder and setter; names with no branch only
   * toggle validation off and on again.
   */
  static void deserializeMessageCallback(Message message, String name, String valueJson)
      throws Exception
  {
    // Validation is off only for the span of one property assignment; the setValidate(true) at the
    // end restores it.
    message.setValidate(false);
    String key = name;
    if (key.equals("advice")) {
      message.setAdvice(deserializeAdvice(valueJson));
    }
    else if (key.equals("binding")) {
      // The wire name "binding" carries the records array, decoded element by element through
      // deserializeRecordArray.
      message.setRecords(deserializeRecordArray(valueJson));
    }
    else if (key.equals("channel")) {
      // The wire key "channel" is stored as the Bayeux channel, separate from the channel list
      // carried under "subscription".
      message.setBayeuxChannel(fm.Serializer.deserializeString(valueJson));
    }
    else if (key.equals("clientId")) {
      // clientId is stored as the nullable GUID fm.Serializer returns, which
      // serializeMessageCallback writes back only when it has a value.
      message.setClientId(fm.Serializer.deserializeGuid(valueJson));
    }
    else if (key.equals("connectionType")) {
      // Wrapping the enum in NullableConnectionType marks any decoded connection type, Unknown
      // included, as present.
      message.setConnectionType(new NullableConnectionType(deserializeConnectionType(valueJson)));
    }
    else if (key.equals("data")) {
      // The payload stays raw JSON text rather than being parsed, so any JSON value passes through
      // unchanged.
      message.setDataJson(fm.Serializer.deserializeRaw(valueJson));
    }
    else if (key.equals("error")) {
      message.setError(fm.Serializer.deserializeString(valueJson));
    }
    else if (key.equals("ext")) {
      // Nested extensions object, decoded recursively through deserializeExtensions.
      message.setExtensions(deserializeExtensions(valueJson));
    }
    else if (key.equals("id")) {
      message.setId(fm.Serializer.deserializeString(valueJson));
    }
    else if (key.equals("minimumVersion")) {
      message.setMinimumVersion(fm.Serializer.deserializeString(valueJson));
    }
    else if (key.equals("subscription")) {
      // The subscription property may be one channel string or an array of channels; both become a
      // String array. Example: "/a" gives {"/a"}, while ["/a","/b"] gives {"/a","/b"}. A null or
      // empty single string leaves the channels as they were.
      if (!valueJson.startsWith("[")) {
        String value = fm.Serializer.deserializeString(valueJson);
        if (!StringExtensions.isNullOrEmpty(value)) {
          message.setChannels(new String [] { value });
        }
      }
      else {
        message.setChannels(fm.Serializer.deserializeStringArray(valueJson));
      }
    }
    else if (key.equals("successful")) {
      NullableBoolean nullableBoolean = fm.Serializer.deserializeBoolean(valueJson);
      // A null or missing boolean counts as false, which matches serialization writing
      // "successful" only when it is true.
      message.setSuccessful(nullableBoolean.hasValue() && nullableBoolean.getValue());
    }
    else if (key.equals("supportedConnectionTypes")) {
      message.setSupportedConnectionTypes(deserializeConnectionTypeArray(valueJson));
    }
    else if (key.equals("timestamp")) {
      // An unparseable timestamp does not fail: deserializeTimestamp falls back to the current UTC
      // time, so the stored NullableDate always holds a date.
      message.setTimestamp(new NullableDate(deserializeTimestamp(valueJson)));
    }
    else if (key.equals("version")) {
      message.setVersion(fm.Serializer.deserializeString(valueJson));
    }
    message.setValidate(true);
  }

  /**
   * Deserializes a notification.
   * @param notificationJson A JSON-serialized notification.
   * @return A deserialzed notification.
   */
  public static Notification deserializeNotification(String notificationJson)
      throws Exception {
      // Notification decoding; properties go through deserializeNotificationCallback and any
      // exception from one of them is swallowed.
      return fm.Serializer.deserializeObjectFast(notificationJson, new fm.EmptyFunction<Notification>()
        {
          public Notification invoke() {
            Notification returnResult = null;

            {
              try {
                  returnResult = Serializer.createNotification();
              }
              catch (Exception e) {
              }
            }

            return returnResult;
          }
        }, new DeserializeCallback<Notification>() {
          public void invoke(Notification storage, String name, String valueJson) {
            {
              try { 
                  deserializeNotificationCallback(storage, name, valueJson);
              }
              catch (Exception e) {
              }
            }
          }
        });
  }

  /**
   * Deserializes an array of notifications.
   * @param notificationsJson A JSON-serialized array.
   * @return A deserialzed array.
   */
  public static Notification [] deserializeNotificationArray(String notificationsJson)
      throws Exception {
      // Array form: one Notification per JSON object in the array, each built fresh by
      // createNotification.
      ArrayList<Notification> list = fm.Serializer.deserializeObjectArrayFast(notificationsJson, new fm.EmptyFunction<Notification>()
        {
          public Notification invoke() {
            Notification returnResult = null;

            {
              try {
                  returnResult = Serializer.createNotification();
              }
              catch (Exception e) {
              }
            }

            return returnResult;
          }
        }, new DeserializeCallback<Notification>() {
          public void invoke(Notification storage, String name, String valueJson) {
            {
              try { 
                  deserializeNotificationCallback(storage, name, valueJson);
              }
              catch (Exception e) {
              }
            }
          }
        });
      // Null from fm.Serializer passes through as null; otherwise the list is copied into a
      // Notification array of its size.
      if (list == null)
        return null;
      return list.toArray(new Notification[0]);
  }

  /**
   * Handles data, ext, successful, error and timestamp; a null name skips straight to re-enabling
   * validation, and any other name is ignored.
   */
  static void deserializeNotificationCallback(Notification notification, String name, String valueJson)
      throws Exception
  {
    notification.setValidate(false);
    String key = name;
    if (key != null) {
      if (!key.equals("data")) {
        if (key.equals("ext")) {
          notification.setExtensions(deserializeExtensions(valueJson));
        }
        else {
          if (key.equals("successful")) {
            NullableBoolean nullableBoolean = fm.Serializer.deserializeBoolean(valueJson);
            notification.setSuccessful(nullableBoolean.hasValue() && nullableBoolean.getValue());
          }
          else {
            if (key.equals("error")) {
              notification.setError(fm.Serializer.deserializeString(valueJson));
            }
            else {
              if (key.equals("timestamp")) {
                notification.setTimestamp(new NullableDate(deserializeTimestamp(valueJson)));
              }
            }
          }
        }
      }
      else {
        // Notification data stays raw JSON text, as for messages and publications.
        notification.setDataJson(fm.Serializer.deserializeRaw(valueJson));
      }
    }
    notification.setValidate(true);
  }

  /**
   * Deserializes a notifying client.
   * @param notifyingClientJson An JSON-serialized notifying client.
   * @return A deserialized notifying client.
   */
  public static NotifyingClient deserializeNotifyingClient(String notifyingClientJson)
      throws Exception {
      // Notifying-client decoding, which reads only the client id and the bound records.
      return fm.Serializer.deserializeObjectFast(notifyingClientJson, new fm.EmptyFunction<NotifyingClient>()
        {
          public NotifyingClient invoke() {
            NotifyingClient returnResult = null;

            {
              try {
                  returnResult = Serializer.createNotifyingClient();
              }
              catch (Exception e) {
              }
            }

            return returnResult;
          }
        }, new DeserializeCallback<NotifyingClient>() {
          public void invoke(NotifyingClient storage, String name, String valueJson) {
            {
              try { 
                  deserializeNotifyingClientCallback(storage, name, valueJson);
              }
              catch (Exception e) {
              }
            }
          }
        });
  }

  /**
   * clientId is kept as the nullable GUID from fm.Serializer, and boundRecords is a nested object
   * whose properties each become a Record; a null name or any other name changes nothing.
   */
  static void deserializeNotifyingClientCallback(NotifyingClient notifyingClient, String name, String valueJson)
      throws Exception
  {
    String key = name;
    if (key != null) {
      if (!key.equals("clientId")) {
        if (key.equals("boundRecords")) {
          notifyingClient.setBoundRecords(deserializeBoundRecords(valueJson));
        }
      }
      else {
        notifyingClient.setClientId(fm.Serializer.deserializeGuid(valueJson));
      }
    }
  }

  /**
   * Deserializes a published message.
   * @param publicationJson A JSON-serialized published message.
   * @return A deserialzed published message.
   */
  public static Publication deserializePublication(String publicationJson)
      throws Exception {
      // Publication decoding; the callback reads channel, data, ext, successful, error and
      // timestamp.
      return fm.Serializer.deserializeObjectFast(publicationJson, new fm.EmptyFunction<Publication>()
        {
          public Publication invoke() {
            Publication returnResult = null;

            {
              try {
                  returnResult = Serializer.createPublication();
              }
              catch (Exception e) {
              }
            }

            return returnResult;
          }
        }, new DeserializeCallback<Publication>() {
          public void invoke(Publication storage, String name, String valueJson) {
            {
              try { 
                  deserializePublicationCallback(storage, name, valueJson);
              }
              catch (Exception e) {
              }
            }
          }
        });
  }

  /**
   * Deserializes an array of published messages.
   * @param publicationsJson A JSON-serialized array.
   * @return A deserialzed array.
   */
  public static Publication [] deserializePublicationArray(String publicationsJson)
      throws Exception {
      // Decodes a JSON array of publications, each element built by createPublication and filled
      // by deserializePublicationCallback.
      ArrayList<Publication> list = fm.Serializer.deserializeObjectArrayFast(publicationsJson, new fm.EmptyFunction<Publication>()
        {
          public Publication invoke() {
            Publication returnResult = null;

            {
              try {
                  returnResult = Serializer.createPublication();
              }
              catch (Exception e) {
              }
            }

            return returnResult;
          }
        }, new DeserializeCallback<Publication>() {
          public void invoke(Publication storage, String name, String valueJson) {
            {
              try { 
                  deserializePublicationCallback(storage, name, valueJson);
              }
              catch (Exception e) {
              }
            }
          }
        });
      // Null from fm.Serializer stays null; otherwise a Publication array sized to the list is
      // returned.
      if (list == null)
        return null;
      return list.toArray(new Publication[0]);
  }

  /**
   * A publication carries a single channel, stored straight from "channel"; validation is off
   * during each assignment and back on afterwards.
   */
  static void deserializePublicationCallback(Publication publication, String name, String valueJson)
      throws Exception
  {
    publication.setValidate(false);
    String key = name;
    if (key != null) {
      if (!key.equals("channel")) {
        if (key.equals("data")) {
          publication.setDataJson(fm.Serializer.deserializeRaw(valueJson));
        }
        else {
          if (key.equals("ext")) {
            publication.setExtensions(deserializeExtensions(valueJson));
          }
          else {
            if (key.equals("successful")) {
              NullableBoolean nullableBoolean = fm.Serializer.deserializeBoolean(valueJson);
              // As for messages, a missing or null boolean decodes to false.
              publication.setSuccessful(nullableBoolean.hasValue() && nullableBoolean.getValue());
            }
            else {
              if (key.equals("error")) {
                publication.setError(fm.Serializer.deserializeString(valueJson));
              }
              else {
                if (key.equals("timestamp")) {
                  // Falls back to the current UTC time when the timestamp text does not parse.
                  publication.setTimestamp(new NullableDate(deserializeTimestamp(valueJson)));
                }
              }
            }
          }
        }
      }
      else {
        publication.setChannel(fm.Serializer.deserializeString(valueJson));
      }
    }
    publication.setValidate(true);
  }

  /**
   * Deserializes a publishing client.
   * @param publishingClientJson An JSON-serialized publishing client.
   * @return A deserialized publishing client.
   */
  public static PublishingClient deserializePublishingClient(String publishingClientJson)
      throws Exception {
      // Publishing-client decoding with the same two recognized properties as a notifying client.
      return fm.Serializer.deserializeObjectFast(publishingClientJson, new fm.EmptyFunction<PublishingClient>()
        {
          public PublishingClient invoke() {
            PublishingClient returnResult = null;

            {
              try {
                  returnResult = Serializer.createPublishingClient();
              }
              catch (Exception e) {
              }
            }

            return returnResult;
          }
        }, new DeserializeCallback<PublishingClient>() {
          public void invoke(PublishingClient storage, String name, String valueJson) {
            {
              try { 
                  deserializePublishingClientCallback(storage, name, valueJson);
              }
              catch (Exception e) {
              }
            }
          }
        });
  }

  /**
   * clientId stays a nullable GUID and boundRecords decodes into a map of records keyed by
   * property name; anything else is ignored.
   */
  static void deserializePublishingClientCallback(PublishingClient publishingClient, String name, String valueJson)
      throws Exception
  {
    String key = name;
    if (key != null) {
      if (!key.equals("clientId")) {
        if (key.equals("boundRecords")) {
          publishingClient.setBoundRecords(deserializeBoundRecords(valueJson));
        }
      }
      else {
        publishingClient.setClientId(fm.Serializer.deserializeGuid(valueJson));
      }
    }
  }

  /** Deserializes a reconnect advice. */
  public static Reconnect deserializeReconnect(String reconnectJson)
      throws Exception
  {
    // Matches the three wire names exactly; any other text, including a different letter case,
    // throws, which the base-advice wrapper turns into an unset reconnect.
    String text = fm.Serializer.deserializeString(reconnectJson);
    if (text.equals("retry")) {
      return Reconnect.Retry;
    }
    else if (text.equals("handshake")) {
      return Reconnect.Handshake;
    }
    else if (text.equals("none")) {
      return Reconnect.None;
    }
    throw new Exception("Unknown reconnect advice.");
  }

  /**
   * Deserializes a record.
   * @param recordJson A JSON-serialized record.
   * @return A deserialzed record.
   */
  public static Record deserializeRecord(String recordJson)
      throws Exception {
      // Record decoding; the factory supplies a record keyed "key" that the "key" property, when
      // present, overwrites.
      return fm.Serializer.deserializeObjectFast(recordJson, new fm.EmptyFunction<Record>()
        {
          public Record invoke() {
            Record returnResult = null;

            {
              try {
                  returnResult = Serializer.createRecord();
              }
              catch (Exception e) {
              }
            }

            return returnResult;
          }
        }, new DeserializeCallback<Record>() {
          public void invoke(Record storage, String name, String valueJson) {
            {
              try { 
                  deserializeRecordCallback(storage, name, valueJson);
              }
              catch (Exception e) {
              }
            }
          }
        });
  }

  /**
   * Deserializes an array of records.
   * @param recordsJson A JSON-serialized array.
   * @return A deserialzed array.
   */
  public static Record [] deserializeRecordArray(String recordsJson)
      throws Exception {
      // Each element of the JSON array becomes its own Record, filled by
      // deserializeRecordCallback.
      ArrayList<Record> list = fm.Serializer.deserializeObjectArrayFast(recordsJson, new fm.EmptyFunction<Record>()
        {
          public Record invoke() {
            Record returnResult = null;

            {
              try {
                  returnResult = Serializer.createRecord();
              }
              catch (Exception e) {
              }
            }

            return returnResult;
          }
        }, new DeserializeCallback<Record>() {
          public void invoke(Record storage, String name, String valueJson) {
            {
              try { 
                  deserializeRecordCallback(storage, name, valueJson);
              }
              catch (Exception e) {
              }
            }
          }
        });
      // Null from fm.Serializer is passed on as null instead of an empty array.
      if (list == null)
        return null;
      return list.toArray(new Record[0]);
  }

  /**
   * Reads key, private and value; private is set only when that property is present, with a null
   * value giving false, and a null name changes nothing before validation is restored.
   */
  static void deserializeRecordCallback(Record record, String name, String valueJson)
      throws Exception
  {
    record.setValidate(false);
    String key = name;
    if (key != null) {
      if (!key.equals("key")) {
        if (key.equals("private")) {
          NullableBoolean nullableBoolean = fm.Serializer.deserializeBoolean(valueJson);
          record.setPrivate(nullableBoolean.hasValue() && nullableBoolean.getValue());
        }
        else {
          if (key.equals("value")) {
            // The record's value is kept as raw JSON text.
            record.setValueJson(fm.Serializer.deserializeRaw(valueJson));
          }
        }
      }
      else {
        // Replaces the "key" that createRecord put in place.
        record.setKey(fm.Serializer.deserializeString(valueJson));
      }
    }
    record.setValidate(true);
  }

  /**
   * Deserializes a subscribed client.
   * @param subscribedClientJson A JSON-serialized subscribed client.
   * @return A deserialized subscribed client.
   */
  public static SubscribedClient deserializeSubscribedClient(String subscribedClientJson)
      throws Exception {
      // Subscribed-client decoding, reading the client id and the bound records.
      return fm.Serializer.deserializeObjectFast(subscribedClientJson, new fm.EmptyFunction<SubscribedClient>()
        {
          public SubscribedClient invoke() {
            SubscribedClient returnResult = null;

            {
              try {
                  returnResult = Serializer.createSubscribedClient();
              }
              catch (Exception e) {
              }
            }

            return returnResult;
          }
        }, new DeserializeCallback<SubscribedClient>() {
          public void invoke(SubscribedClient storage, String name, String valueJson) {
            {
              try { 
                  deserializeSubscribedClientCallback(storage, name, valueJson);
              }
              catch (Exception e) {
              }
            }
          }
        });
  }

  /**
   * Deserializes an array of subscribed clients.
   * @param subscribedClientsJson A JSON-serialized subscribed client collection.
   * @return A deserialized subscribed client collection.
   */
  public static SubscribedClient [] deserializeSubscribedClientArray(String subscribedClientsJson)
      throws Exception {
      // One SubscribedClient per element of the JSON array, each built by createSubscribedClient.
      ArrayList<SubscribedClient> list = fm.Serializer.deserializeObjectArrayFast(subscribedClientsJson, new fm.EmptyFunction<SubscribedClient>()
        {
          public SubscribedClient invoke() {
            SubscribedClient returnResult = null;

            {
              try {
                  returnResult = Serializer.createSubscribedClient();
              }
              catch (Exception e) {
              }
            }

            return returnResult;
          }
        }, new DeserializeCallback<SubscribedClient>() {
          public void invoke(SubscribedClient storage, String name, String valueJson) {
            {
              try { 
                  deserializeSubscribedClientCallback(storage, name, valueJson);
              }
              catch (Exception e) {
              }
            }
          }
        });
      if (list == null)
        return null;
      return list.toArray(new SubscribedClient[0]);
  }

  /**
   * Unlike the notifying and publishing clients, the client id is unwrapped from its nullable
   * form, so a SubscribedClient stores a plain GUID.
   */
  static void deserializeSubscribedClientCallback(SubscribedClient subscribedClient, String name, String valueJson)
      throws Exception
  {
    String key = name;
    if (key != null) {
      if (!key.equals("clientId")) {
        if (key.equals("boundRecords")) {
          subscribedClient.setBoundRecords(deserializeBoundRecords(valueJson));
        }
      }
      else {
        // getValue unwraps the nullable GUID; serializeSubscribedClientCallback wraps it back in
        // NullableGuid when writing.
        subscribedClient.setClientId(fm.Serializer.deserializeGuid(valueJson).getValue());
      }
    }
  }

  /**
   * Deserializes a subscription object.
   * @param subscriptionJson A JSON-serialized subscription.
   * @return A deserialzed subscription.
   */
  public static Subscription deserializeSubscription(String subscriptionJson)
      throws Exception {
      // Subscription decoding; the factory's channel "/" remains if the JSON has no "channel"
      // property.
      return fm.Serializer.deserializeObjectFast(subscriptionJson, new fm.EmptyFunction<Subscription>()
        {
          public Subscription invoke() {
            Subscription returnResult = null;

            {
              try {
                  returnResult = Serializer.createSubscription();
              }
              catch (Exception e) {
              }
            }

            return returnResult;
          }
        }, new DeserializeCallback<Subscription>() {
          public void invoke(Subscription storage, String name, String valueJson) {
            {
              try { 
                  deserializeSubscriptionCallback(storage, name, valueJson);
              }
              catch (Exception e) {
              }
            }
          }
        });
  }

  /**
   * Deserializes a subscription array.
   * @param subscriptionsJson A JSON-serialized array.
   * @return A deserialzed array.
   */
  public static Subscription [] deserializeSubscriptionArray(String subscriptionsJson)
      throws Exception {
      // Each element of the array becomes its own Subscription created with channel "/".
      ArrayList<Subscription> list = fm.Serializer.deserializeObjectArrayFast(subscriptionsJson, new fm.EmptyFunction<Subscription>()
        {
          public Subscription invoke() {
            Subscription returnResult = null;

            {
              try {
                  returnResult = Serializer.createSubscription();
              }
              catch (Exception e) {
              }
            }

            return returnResult;
          }
        }, new DeserializeCallback<Subscription>() {
          public void invoke(Subscription storage, String name, String valueJson) {
            {
              try { 
                  deserializeSubscriptionCallback(storage, name, valueJson);
              }
              catch (Exception e) {
              }
            }
          }
        });
      if (list == null)
        return null;
      return list.toArray(new Subscription[0]);
  }

  /**
   * Reads only channel and tag; channel replaces the "/" given by createSubscription.
   */
  private static void deserializeSubscriptionCallback(Subscription subscription, String name, String valueJson)
      throws Exception
  {
    String key = name;
    if (key != null) {
      if (!key.equals("channel")) {
        if (key.equals("tag")) {
          subscription.setTag(fm.Serializer.deserializeString(valueJson));
        }
      }
      else {
        subscription.setChannel(fm.Serializer.deserializeString(valueJson));
      }
    }
  }

  /** Deserializes a timestamp. */
  static Date deserializeTimestamp(String timestampJson)
      throws Exception
  {
    // Expected text has the form YYYY-MM-DDThh:mm:ss.ff, as written by serializeTimestamp.
    String value = fm.Serializer.deserializeString(timestampJson);
    // The fallback is taken before parsing, so null or empty text, every early return and any
    // failed field parse all yield the current UTC time instead of null.
    Date timestamp = DateExtensions.getUtcNow();
    if (!StringExtensions.isNullOrEmpty(value)) {
      // Exactly one T must separate the date from the time; any other number of parts returns the
      // fallback.
      String[] parts = StringExtensions.split(value, new char [] { 'T' });
      if (ArrayExtensions.getLength(parts) != 2) {
        return timestamp;
      }
      String datePart = parts[0];
      String timePart = parts[1];
      // The date must be three dash-separated fields, so a date with a leading minus sign or a
      // missing field falls back to now.
      parts = StringExtensions.split(datePart, new char [] { '-' });
      if (ArrayExtensions.getLength(parts) != 3) {
        return timestamp;
      }
      String year = parts[0];
      String month = parts[1];
      String day = parts[2];
      // The time must be three colon-separated fields; the last one still holds seconds plus
      // fraction.
      parts = StringExtensions.split(timePart, new char [] { ':' });
      if (ArrayExtensions.getLength(parts) != 3) {
        return timestamp;
      }
      String hour = parts[0];
      String minute = parts[1];
      // The seconds field must contain exactly one dot: 06.00 gives parts 06 and 00 and only 06 is
      // used, so fractions are dropped, while a plain 06 without a fraction falls back to now.
      parts = StringExtensions.split(parts[2], new char [] { '.' });
      if (ArrayExtensions.getLength(parts) != 2) {
        return timestamp;
      }
      String second = parts[0];
      int yearValue = 0;
      int monthValue = 0;
      int dayValue = 0;
      int hourValue = 0;
      int minuteValue = 0;
      int secondValue = 0;
      // Each field is parsed through an IntegerHolder that tryParseInteger fills; the booleans are
      // combined below so a single bad field discards the whole date.
      IntegerHolder yearHolder = new IntegerHolder(yearValue);
      boolean yearParsed = ParseAssistant.tryParseInteger(year, yearHolder);
      yearValue = yearHolder.getValue();
      IntegerHolder monthHolder = new IntegerHolder(monthValue);
      boolean monthParsed = ParseAssistant.tryParseInteger(month, monthHolder);
      monthValue = monthHolder.getValue();
      IntegerHolder dayHolder = new IntegerHolder(dayValue);
      boolean dayParsed = ParseAssistant.tryParseInteger(day, dayHolder);
      dayValue = dayHolder.getValue();
      IntegerHolder hourHolder = new IntegerHolder(hourValue);
      boolean hourParsed = ParseAssistant.tryParseInteger(hour, hourHolder);
      hourValue = hourHolder.getValue();
      IntegerHolder minuteHolder = new IntegerHolder(minuteValue);
      boolean minuteParsed = ParseAssistant.tryParseInteger(minute, minuteHolder);
      minuteValue = minuteHolder.getValue();
      IntegerHolder secondHolder = new IntegerHolder(secondValue);
      boolean secondParsed = ParseAssistant.tryParseInteger(second, secondHolder);
      secondValue = secondHolder.getValue();
      // The date is built only when all six fields parse; ranges such as month 13 or hour 25 are
      // not checked here and go to DateExtensions.createDate as they are.
      if (yearParsed && monthParsed && dayParsed && hourParsed && minuteParsed && secondParsed) {
        timestamp = DateExtensions.createDate(yearValue, monthValue, dayValue, hourValue, minuteValue, secondValue);
      }
    }
    return timestamp;
  }

  /**
   * Serializes an advice.
   * @param advice An advice.
   * @return A serialzed advice.
   */
  public static String serializeAdvice(Advice advice) {
    // fm.Serializer hands the callback an empty map; each entry the callback writes is a property
    // name and its already-encoded JSON, which fm.Serializer assembles into one object.
    return fm.Serializer.serializeObjectFast(advice, new SerializeCallback<Advice>() {
      public void invoke(Advice source, HashMap<String, String> list) {
        {
          try { 
            // An exception from the callback is swallowed, so the entries written before it still
            // reach the output.
            serializeAdviceCallback(source, list);
          }
          catch (Exception e) {
          }
        }
      }
    });
  }

  /**
   * Writes the BaseAdvice fields first, then one nested object per transport advice that is set; a
   * null transport advice leaves its key out.
   */
  static void serializeAdviceCallback(Advice advice, HashMap<String, String> list)
  {
    serializeBaseAdviceCallback(advice, list);
    if (advice.getWebSocket() != null) {
      HashMapExtensions.getItem(list).put("websocket", serializeBaseAdvice(advice.getWebSocket()));
    }
    if (advice.getLongPolling() != null) {
      HashMapExtensions.getItem(list).put("long-polling", serializeBaseAdvice(advice.getLongPolling()));
    }
    if (advice.getCallbackPolling() != null) {
      HashMapExtensions.getItem(list).put("callback-polling", serializeBaseAdvice(advice.getCallbackPolling()));
    }
  }

  /**
   * Serializes a connection advice.
   * @param baseAdvice A connection advice.
   * @return A serialized connection advice.
   */
  public static String serializeBaseAdvice(BaseAdvice baseAdvice) {
    // Same map-filling pattern as serializeAdvice, used for both standalone connection advice and
    // each transport entry.
    return fm.Serializer.serializeObjectFast(baseAdvice, new SerializeCallback<BaseAdvice>() {
      public void invoke(BaseAdvice source, HashMap<String, String> list) {
        {
          try { 
            serializeBaseAdviceCallback(source, list);
          }
          catch (Exception e) {
          }
        }
      }
    });
  }

  /**
   * Each key is written only when its value is present: hosts when non-null, interval and
   * reconnect when their nullable wrappers have a value, so an empty BaseAdvice produces an object
   * with no properties.
   */
  static void serializeBaseAdviceCallback(BaseAdvice baseAdvice, HashMap<String, String> list)
  {
    if (baseAdvice.getHosts() != null) {
      HashMapExtensions.getItem(list).put("hosts", fm.Serializer.serializeStringArray(baseAdvice.getHosts()));
    }
    if (baseAdvice.getInterval().getHasValue()) {
      HashMapExtensions.getItem(list).put("interval", fm.Serializer.serializeInteger(baseAdvice.getInterval()));
    }
    if (baseAdvice.getReconnect().getHasValue()) {
      // The nullable wrapper is unwrapped here because serializeReconnect takes the plain enum.
      HashMapExtensions.getItem(list).put("reconnect", serializeReconnect(baseAdvice.getReconnect().getValue()));
    }
  }

  /**
   * Serializes a collection of bound records.
   * @param boundRecords A collection of bound records.
   * @return A serialized collection of bound records.
   */
  public static String serializeBoundRecords(HashMap<String, Record> boundRecords) {
    // The record map is written as one JSON object whose property names are the map keys.
    return fm.Serializer.<HashMap<String, Record>>serializeObject(boundRecords, new SerializeCallback<HashMap<String, Record>>() {
      public void invoke(HashMap<String, Record> source, HashMap<String, String> list) {
        {
          try { 
            serializeBoundRecordsCallback(source, list);
          }
          catch (Exception e) {
          }
        }
      }
    });
  }

  /**
   * Writes each record's raw value JSON under its map key; the record's own key and private flag
   * are not written, and deserializeBoundRecordsCallback rebuilds each record with the property
   * name as its key.
   */
  static void serializeBoundRecordsCallback(HashMap<String, Record> boundRecords, HashMap<String, String> list)
  {
    for (String key : HashMapExtensions.getKeys(boundRecords)) {
      HashMapExtensions.getItem(list).put(key, fm.Serializer.serializeRaw(HashMapExtensions.getItem(boundRecords).get(key).getValueJson()));
    }
  }

  /** Serializes a connection type. */
  public static String serializeConnectionType(ConnectionType connectionType) {
    // Returns the quoted wire name that deserializeConnectionType matches; Unknown or a null
    // argument hits no branch, so serializeString receives null.
    String type = null;
    ConnectionType typeValue = connectionType;
    if (typeValue == ConnectionType.WebSocket) {
      type = "websocket";
    }
    else if (typeValue == ConnectionType.LongPolling) {
      type = "long-polling";
    }
    else if (typeValue == ConnectionType.CallbackPolling) {
      type = "callback-polling";
    }
    else if (typeValue == ConnectionType.IFrame) {
      type = "iframe";
    }
    else if (typeValue == ConnectionType.Flash) {
      type = "flash";
    }
    return fm.Serializer.serializeString(type);
  }

  /**
   * Serializes an array of connection types.
   * @param connectionTypes A array.
   * @return A serialzed array.
   */
  public static String serializeConnectionTypeArray(ConnectionType [] connectionTypes) {
    // Each element is encoded on its own and the results are joined with commas inside brackets,
    // the shape deserializeConnectionTypeArray splits apart again.
    String[] array = new String[ArrayExtensions.getLength(connectionTypes)];
    for (int i = 0; i < ArrayExtensions.getLength(connectionTypes); i++) {
      array[i] = serializeConnectionType(connectionTypes[i]);
    }
    return StringExtensions.concat("[", StringExtensions.join(",", array), "]");
  }

  /**
   * Serializes a collection of extensions.
   * @param extensions A collection of extensions.
   * @return A serialized collection of extensions.
   */
  public static String serializeExtensions(Extensions extensions) {
    // Extensions are written as one JSON object of name to raw value.
    return fm.Serializer.serializeObjectFast(extensions, new SerializeCallback<Extensions>() {
      public void invoke(Extensions source, HashMap<String, String> list) {
        {
          try { 
            serializeExtensionsCallback(source, list);
          }
          catch (Exception e) {
          }
        }
      }
    });
  }

  /**
   * Every stored extension name is written, with its JSON emitted verbatim through serializeRaw.
   */
  static void serializeExtensionsCallback(Extensions extensions, HashMap<String, String> list)
  {
    for (String key : extensions.getNames()) {
      HashMapExtensions.getItem(list).put(key, fm.Serializer.serializeRaw(extensions.getValueJson(key)));
    }
  }

  /**
   * Serializes a message.
   * @param message A message.
   * @return A serialzed message.
   */
  public static String serializeMessage(Message message) {
    // Single-message form; serializeMessageArray uses the same callback for each element of an
    // array.
    return fm.Serializer.serializeObjectFast(message, new SerializeCallback<Message>() {
      public void invoke(Message source, HashMap<String, String> list) {
        {
          try { 
            serializeMessageCallback(source, list);
          }
          catch (Exception e) {
          }
        }
      }
    });
  }

  /**
   * Serializes an array of messages.
   * @param messages An array.
   * @return A serialzed array.
   */
  public static String serializeMessageArray(Message [] messages) {
    // Produces a JSON array with one object per message, each filled by serializeMessageCallback.
    return fm.Serializer.serializeObjectArrayFast(messages, new SerializeCallback<Message>() {
      public void invoke(Message source, HashMap<String, String> list) {
        {
          try { 
            serializeMessageCallback(source, list);
          }
          catch (Exception e) {
          }
        }
      }
    });
  }

  /**
   * Omits every unset property: nullable values need a value, references must be non-null, and the
   * collections have the extra conditions below, so the output holds only what the message
   * carries.
   */
  static void serializeMessageCallback(Message message, HashMap<String, String> list)
  {
    if (message.getClientId().getHasValue()) {
      HashMapExtensions.getItem(list).put("clientId", fm.Serializer.serializeGuid(message.getClientId()));
    }
    if (message.getTimestamp().getHasValue()) {
      HashMapExtensions.getItem(list).put("timestamp", serializeTimestamp(message.getTimestamp()));
    }
    if (message.getAdvice() != null) {
      HashMapExtensions.getItem(list).put("advice", serializeAdvice(message.getAdvice()));
    }
    // Records go out as "binding" only on Bind and Unbind messages; on other message types they
    // are left out even when set.
    if ((message.getRecords() != null) && (message.getType() == MessageType.Bind || message.getType() == MessageType.Unbind)) {
      HashMapExtensions.getItem(list).put("binding", serializeRecordArray(message.getRecords()));
    }
    if (message.getBayeuxChannel() != null) {
      HashMapExtensions.getItem(list).put("channel", fm.Serializer.serializeString(message.getBayeuxChannel()));
    }
    if (message.getConnectionType().getHasValue()) {
      HashMapExtensions.getItem(list).put("connectionType", serializeConnectionType(message.getConnectionType().getValue()));
    }
    if (message.getDataJson() != null) {
      HashMapExtensions.getItem(list).put("data", fm.Serializer.serializeRaw(message.getDataJson()));
    }
    if (message.getError() != null) {
      HashMapExtensions.getItem(list).put("error", fm.Serializer.serializeString(message.getError()));
    }
    // getExtensions is dereferenced directly, so it must not return null here; an empty extensions
    // object is left out entirely.
    if (message.getExtensions().getCount() > 0) {
      HashMapExtensions.getItem(list).put("ext", serializeExtensions(message.getExtensions()));
    }
    if (message.getId() != null) {
      HashMapExtensions.getItem(list).put("id", fm.Serializer.serializeString(message.getId()));
    }
    if (message.getMinimumVersion() != null) {
      HashMapExtensions.getItem(list).put("minimumVersion", fm.Serializer.serializeString(message.getMinimumVersion()));
    }
    // Channels go out as "subscription", always as an array and only for Subscribe and
    // Unsubscribe; the reader accepts either an array or a single string.
    if ((message.getChannels() != null) && (message.getType() == MessageType.Subscribe || message.getType() == MessageType.Unsubscribe)) {
      HashMapExtensions.getItem(list).put("subscription", fm.Serializer.serializeStringArray(message.getChannels()));
    }
    // successful is written only when true; readers treat the missing key as false, so both
    // encodings decode the same.
    if (message.getSuccessful()) {
      HashMapExtensions.getItem(list).put("successful", fm.Serializer.serializeBoolean(new NullableBoolean(message.getSuccessful())));
    }
    if (message.getSupportedConnectionTypes() != null) {
      HashMapExtensions.getItem(list).put("supportedConnectionTypes", serializeConnectionTypeArray(message.getSupportedConnectionTypes()));
    }
    if (message.getVersion() != null) {
      HashMapExtensions.getItem(list).put("version", fm.Serializer.serializeString(message.getVersion()));
    }
  }

  /**
   * Serializes a notification.
   * @param notification A notification.
   * @return A serialzed notification.
   */
  public static String serializeNotification(Notification notification) {
    // Single-notification form of the callback used for arrays as well.
    return fm.Serializer.serializeObjectFast(notification, new SerializeCallback<Notification>() {
      public void invoke(Notification source, HashMap<String, String> list) {
        {
          try { 
            serializeNotificationCallback(source, list);
          }
          catch (Exception e) {
          }
        }
      }
    });
  }

  /**
   * Serializes an array of notifications.
   * @param notifications An array.
   * @return A serialzed array.
   */
  public static String serializeNotificationArray(Notification [] notifications) {
    // Writes a JSON array, one object per notification.
    return fm.Serializer.serializeObjectArrayFast(notifications, new SerializeCallback<Notification>() {
      public void invoke(Notification source, HashMap<String, String> list) {
        {
          try { 
            serializeNotificationCallback(source, list);
          }
          catch (Exception e) {
          }
        }
      }
    });
  }

  /**
   * Writes error, successful, timestamp, ext and data, each only when set, following the same
   * omission rules as messages.
   */
  static void serializeNotificationCallback(Notification notification, HashMap<String, String> list)
  {
    if (notification.getError() != null) {
      HashMapExtensions.getItem(list).put("error", fm.Serializer.serializeString(notification.getError()));
    }
    if (notification.getSuccessful()) {
      HashMapExtensions.getItem(list).put("successful", fm.Serializer.serializeBoolean(new NullableBoolean(notification.getSuccessful())));
    }
    if (notification.getTimestamp().getHasValue()) {
      HashMapExtensions.getItem(list).put("timestamp", serializeTimestamp(notification.getTimestamp()));
    }
    if (notification.getExtensions().getCount() > 0) {
      HashMapExtensions.getItem(list).put("ext", serializeExtensions(notification.getExtensions()));
    }
    if (notification.getDataJson() != null) {
      HashMapExtensions.getItem(list).put("data", fm.Serializer.serializeRaw(notification.getDataJson()));
    }
  }

  /**
   * Serializes a notifying client.
   * @param notifyingClient A notifying client.
   * @return A serialized notifying client.
   */
  public static String serializeNotifyingClient(NotifyingClient notifyingClient) {
    // Notifying-client object with at most two properties.
    return fm.Serializer.serializeObjectFast(notifyingClient, new SerializeCallback<NotifyingClient>() {
      public void invoke(NotifyingClient source, HashMap<String, String> list) {
        {
          try { 
            serializeNotifyingClientCallback(source, list);
          }
          catch (Exception e) {
          }
        }
      }
    });
  }

  /**
   * clientId only when the nullable GUID has a value, and boundRecords as a nested object only
   * when the map is non-null.
   */
  static void serializeNotifyingClientCallback(NotifyingClient notifyingClient, HashMap<String, String> list)
  {
    if (notifyingClient.getClientId().getHasValue()) {
      HashMapExtensions.getItem(list).put("clientId", fm.Serializer.serializeGuid(notifyingClient.getClientId()));
    }
    if (notifyingClient.getBoundRecords() != null) {
      HashMapExtensions.getItem(list).put("boundRecords", serializeBoundRecords(notifyingClient.getBoundRecords()));
    }
  }

  /**
   * Serializes a published message.
   * @param publication A published message.
   * @return A serialzed published message.
   */
  public static String serializePublication(Publication publication) {
    // Single-publication form of the callback also used for arrays.
    return fm.Serializer.serializeObjectFast(publication, new SerializeCallback<Publication>() {
      public void invoke(Publication source, HashMap<String, String> list) {
        {
          try { 
            serializePublicationCallback(source, list);
          }
          catch (Exception e) {
          }
        }
      }
    });
  }

  /**
   * Serializes an array of published messages.
   * @param publications An array.
   * @return A serialzed array.
   */
  public static String serializePublicationArray(Publication [] publications) {
    // Writes a JSON array, one object per publication.
    return fm.Serializer.serializeObjectArrayFast(publications, new SerializeCallback<Publication>() {
      public void invoke(Publication source, HashMap<String, String> list) {
        {
          try { 
            serializePublicationCallback(source, list);
          }
          catch (Exception e) {
          }
        }
      }
    });
  }

  /**
   * Writes the channel plus the same optional fields as a notification, each only when set.
   */
  static void serializePublicationCallback(Publication publication, HashMap<String, String> list)
  {
    if (publication.getChannel() != null) {
      HashMapExtensions.getItem(list).put("channel", fm.Serializer.serializeString(publication.getChannel()));
    }
    if (publication.getError() != null) {
      HashMapExtensions.getItem(list).put("error", fm.Serializer.serializeString(publication.getError()));
    }
    if (publication.getSuccessful()) {
      HashMapExtensions.getItem(list).put("successful", fm.Serializer.serializeBoolean(new NullableBoolean(publication.getSuccessful())));
    }
    if (publication.getTimestamp().getHasValue()) {
      HashMapExtensions.getItem(list).put("timestamp", serializeTimestamp(publication.getTimestamp()));
    }
    if (publication.getExtensions().getCount() > 0) {
      HashMapExtensions.getItem(list).put("ext", serializeExtensions(publication.getExtensions()));
    }
    if (publication.getDataJson() != null) {
      HashMapExtensions.getItem(list).put("data", fm.Serializer.serializeRaw(publication.getDataJson()));
    }
  }

  /**
   * Serializes a publishing client.
   * @param publishingClient A publishing client.
   * @return A serialized publishing client.
   */
  public static String serializePublishingClient(PublishingClient publishingClient) {
    // Publishing-client object with the same two optional properties as a notifying client.
    return fm.Serializer.serializeObjectFast(publishingClient, new SerializeCallback<PublishingClient>() {
      public void invoke(PublishingClient source, HashMap<String, String> list) {
        {
          try { 
            serializePublishingClientCallback(source, list);
          }
          catch (Exception e) {
          }
        }
      }
    });
  }

  /**
   * clientId only when present and boundRecords only when non-null, the two names
   * deserializePublishingClientCallback reads.
   */
  static void serializePublishingClientCallback(PublishingClient publishingClient, HashMap<String, String> list)
  {
    if (publishingClient.getClientId().getHasValue()) {
      HashMapExtensions.getItem(list).put("clientId", fm.Serializer.serializeGuid(publishingClient.getClientId()));
    }
    if (publishingClient.getBoundRecords() != null) {
      HashMapExtensions.getItem(list).put("boundRecords", serializeBoundRecords(publishingClient.getBoundRecords()));
    }
  }

  /**
   * Nothing to set up, since the class keeps no state.
   */
  public Serializer()
  {
  }

  /** Serializes a reconnect advice. */
  public static String serializeReconnect(Reconnect reconnect) {
    // Inverse of deserializeReconnect; a null reconnect matches no branch and hands null to
    // serializeString.
    String value = null;
    Reconnect reconnectValue = reconnect;
    if (reconnectValue == Reconnect.Retry) {
      value = "retry";
    }
    else if (reconnectValue == Reconnect.Handshake) {
      value = "handshake";
    }
    else if (reconnectValue == Reconnect.None) {
      value = "none";
    }
    return fm.Serializer.serializeString(value);
  }

  /**
   * Serializes a record.
   * @param record A record.
   * @return A serialzed record.
   */
  public static String serializeRecord(Record record) {
    // Single-record form of the callback also used by serializeRecordArray.
    return fm.Serializer.serializeObjectFast(record, new SerializeCallback<Record>() {
      public void invoke(Record source, HashMap<String, String> list) {
        {
          try { 
            serializeRecordCallback(source, list);
          }
          catch (Exception e) {
          }
        }
      }
    });
  }

  /**
   * Serializes an array of records.
   * @param records An array.
   * @return A serialzed array.
   */
  public static String serializeRecordArray(Record [] records) {
    // Used for the "binding" array of Bind and Unbind messages.
    return fm.Serializer.serializeObjectArrayFast(records, new SerializeCallback<Record>() {
      public void invoke(Record source, HashMap<String, String> list) {
        {
          try { 
            serializeRecordCallback(source, list);
          }
          catch (Exception e) {
          }
        }
      }
    });
  }

  /**
   * Writes key when non-null, private only when true, and value as raw JSON: the three names
   * deserializeRecordCallback reads.
   */
  static void serializeRecordCallback(Record record, HashMap<String, String> list)
  {
    if (record.getKey() != null) {
      HashMapExtensions.getItem(list).put("key", fm.Serializer.serializeString(record.getKey()));
    }
    if (record.getPrivate()) {
      HashMapExtensions.getItem(list).put("private", fm.Serializer.serializeBoolean(new NullableBoolean(record.getPrivate())));
    }
    if (record.getValueJson() != null) {
      HashMapExtensions.getItem(list).put("value", fm.Serializer.serializeRaw(record.getValueJson()));
    }
  }

  /**
   * Serializes a subscribed client.
   * @param subscribedClient A subscribed client.
   * @return A serialized subscribed client.
   */
  public static String serializeSubscribedClient(SubscribedClient subscribedClient) {
    // Subscribed-client object whose client id is always present.
    return fm.Serializer.serializeObjectFast(subscribedClient, new SerializeCallback<SubscribedClient>() {
      public void invoke(SubscribedClient source, HashMap<String, String> list) {
        {
          try { 
            serializeSubscribedClientCallback(source, list);
          }
          catch (Exception e) {
          }
        }
      }
    });
  }

  /**
   * Serializes an array of subscribed clients.
   * @param subscribedClients A subscribed client collection.
   * @return A serialized subscribed client collection.
   */
  public static String serializeSubscribedClientArray(SubscribedClient [] subscribedClients) {
    // Writes a JSON array, one object per subscribed client.
    return fm.Serializer.serializeObjectArrayFast(subscribedClients, new SerializeCallback<SubscribedClient>() {
      public void invoke(SubscribedClient source, HashMap<String, String> list) {
        {
          try { 
            serializeSubscribedClientCallback(source, list);
          }
          catch (Exception e) {
          }
        }
      }
    });
  }

  /**
   * clientId is written unconditionally because a SubscribedClient stores a plain GUID; it is
   * wrapped in NullableGuid because serializeGuid takes that type.
   */
  static void serializeSubscribedClientCallback(SubscribedClient subscribedClient, HashMap<String, String> list)
  {
    HashMapExtensions.getItem(list).put("clientId", fm.Serializer.serializeGuid(new NullableGuid(subscribedClient.getClientId())));
    if (subscribedClient.getBoundRecords() != null) {
      HashMapExtensions.getItem(list).put("boundRecords", serializeBoundRecords(subscribedClient.getBoundRecords()));
    }
  }

  /**
   * Serializes a subscription object.
   * @param subscription A subscription.
   * @return A serialzed subscription.
   */
  public static String serializeSubscription(Subscription subscription) {
    // Single-subscription form of the callback also used for arrays.
    return fm.Serializer.serializeObjectFast(subscription, new SerializeCallback<Subscription>() {
      public void invoke(Subscription source, HashMap<String, String> list) {
        {
          try { 
            serializeSubscriptionCallback(source, list);
          }
          catch (Exception e) {
          }
        }
      }
    });
  }

  /**
   * Serializes a subscription array.
   * @param subscriptions An array.
   * @return A serialzed array.
   */
  public static String serializeSubscriptionArray(Subscription [] subscriptions) {
    // Writes a JSON array, one object per subscription.
    return fm.Serializer.serializeObjectArrayFast(subscriptions, new SerializeCallback<Subscription>() {
      public void invoke(Subscription source, HashMap<String, String> list) {
        {
          try { 
            serializeSubscriptionCallback(source, list);
          }
          catch (Exception e) {
          }
        }
      }
    });
  }

  /**
   * channel is written unconditionally, so a null channel is passed straight to serializeString;
   * tag is added only when non-null.
   */
  private static void serializeSubscriptionCallback(Subscription subscription, HashMap<String, String> list)
  {
    HashMapExtensions.getItem(list).put("channel", fm.Serializer.serializeString(subscription.getChannel()));
    if (subscription.getTag() != null) {
      HashMapExtensions.getItem(list).put("tag", fm.Serializer.serializeString(subscription.getTag()));
    }
  }

  /** Serializes a timestamp. */
  static String serializeTimestamp(NullableDate timestamp) {
    // Builds YYYY-MM-DDThh:mm:ss.00 from the date's fields; a timestamp without a value passes
    // null to serializeString instead.
    String value = null;
    if (timestamp.getHasValue()) {
      String year = IntegerExtensions.toString(DateExtensions.getYear(timestamp.getValue()));
      String month = IntegerExtensions.toString(DateExtensions.getMonth(timestamp.getValue()));
      String day = IntegerExtensions.toString(DateExtensions.getDay(timestamp.getValue()));
      String hour = IntegerExtensions.toString(DateExtensions.getHour(timestamp.getValue()));
      String minute = IntegerExtensions.toString(DateExtensions.getMinute(timestamp.getValue()));
      String second = IntegerExtensions.toString(DateExtensions.getSecond(timestamp.getValue()));
      // Left-pads with zeros to fixed widths: year 987 becomes 0987 and month 3 becomes 03.
      while (StringExtensions.getLength(year) < 4) {
        year = StringExtensions.concat("0", year);
      }
      while (StringExtensions.getLength(month) < 2) {
        month = StringExtensions.concat("0", month);
      }
      while (StringExtensions.getLength(day) < 2) {
        day = StringExtensions.concat("0", day);
      }
      while (StringExtensions.getLength(hour) < 2) {
        hour = StringExtensions.concat("0", hour);
      }
      while (StringExtensions.getLength(minute) < 2) {
        minute = StringExtensions.concat("0", minute);
      }
      while (StringExtensions.getLength(second) < 2) {
        second = StringExtensions.concat("0", second);
      }
      // The constant .00 fraction gives the seconds field the single dot deserializeTimestamp
      // requires; sub-second precision is never written.
      value = StringExtensions.format("{0}-{1}-{2}T{3}:{4}:{5}.00", new Object[] { year, month, day, hour, minute, second });
    }
    return fm.Serializer.serializeString(value);
  }
}
