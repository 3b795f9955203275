// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** JSON through Gson. Objects are handed to callbacks as name and raw JSON text pairs. */
public class Serializer
{
	private static JsonElement parse(String json)
	{
		if (json == null)
			return null;
		try
		{
			JsonReader reader = new JsonReader(new StringReader(json));
			reader.setStrictness(Strictness.STRICT);
			JsonElement element = JsonParser.parseReader(reader);
			return reader.peek() == JsonToken.END_DOCUMENT ? element : null;
		}
		catch (RuntimeException | IOException e)
		{
			return null;
		}
	}

	public static boolean isValidJson(String json)
	{
		return parse(json) != null && !json.isBlank();
	}

	private static <T> T readObject(JsonElement element, EmptyFunction<T> creator, DeserializeCallback<T> callback)
	{
		if (element == null || !element.isJsonObject())
			return null;
		T storage = creator.invoke();
		for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet())
			callback.invoke(storage, entry.getKey(), entry.getValue().toString());
		return storage;
	}

	public static <T> T deserializeObject(String json, EmptyFunction<T> creator, DeserializeCallback<T> callback)
	{
		return readObject(parse(json), creator, callback);
	}

	public static <T> T deserializeObjectFast(String json, EmptyFunction<T> creator, DeserializeCallback<T> callback)
	{
		return deserializeObject(json, creator, callback);
	}

	public static <T> ArrayList<T> deserializeObjectArrayFast(String json, EmptyFunction<T> creator, DeserializeCallback<T> callback)
	{
		JsonElement element = parse(json);
		if (element == null || !element.isJsonArray())
			return null;
		ArrayList<T> list = new ArrayList<T>();
		for (JsonElement item : element.getAsJsonArray())
			list.add(readObject(item, creator, callback));
		return list;
	}

	public static <T> String serializeObject(T source, SerializeCallback<T> callback)
	{
		if (source == null)
			return "null";
		HashMap<String, String> list = new HashMap<String, String>();
		callback.invoke(source, list);
		ArrayList<String> pairs = new ArrayList<String>();
		for (Map.Entry<String, String> entry : list.entrySet())
			pairs.add(serializeString(entry.getKey()) + ":" + serializeRaw(entry.getValue()));
		return "{" + String.join(",", pairs) + "}";
	}

	public static <T> String serializeObjectFast(T source, SerializeCallback<T> callback)
	{
		return serializeObject(source, callback);
	}

	public static <T> String serializeObjectArrayFast(T[] sources, SerializeCallback<T> callback)
	{
		if (sources == null)
			return "null";
		ArrayList<String> items = new ArrayList<String>();
		for (T source : sources)
			items.add(serializeObject(source, callback));
		return "[" + String.join(",", items) + "]";
	}

	public static String serializeString(String value)
	{
		return value == null ? "null" : new JsonPrimitive(value).toString();
	}

	public static String deserializeString(String json)
	{
		JsonElement element = parse(json);
		return element == null || !element.isJsonPrimitive() ? null : element.getAsString();
	}

	public static String serializeGuid(NullableGuid value)
	{
		return value.getHasValue() ? serializeString(value.getValue().toString()) : "null";
	}

	public static NullableGuid deserializeGuid(String json)
	{
		String s = deserializeString(json);
		return new NullableGuid(s == null ? null : new Guid(UUID.fromString(s)));
	}

	public static String serializeInteger(NullableInteger value)
	{
		return value.getHasValue() ? value.getValue().toString() : "null";
	}

	public static NullableInteger deserializeInteger(String json)
	{
		JsonElement element = parse(json);
		return new NullableInteger(element == null || element.isJsonNull() ? null : element.getAsInt());
	}

	public static String serializeBoolean(NullableBoolean value)
	{
		return value.getHasValue() ? value.getValue().toString() : "null";
	}

	public static NullableBoolean deserializeBoolean(String json)
	{
		JsonElement element = parse(json);
		boolean isBoolean = element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean();
		return new NullableBoolean(isBoolean ? element.getAsBoolean() : null);
	}

	public static String serializeStringArray(String[] values)
	{
		if (values == null)
			return "null";
		JsonArray array = new JsonArray();
		for (String value : values)
			array.add(value);
		return array.toString();
	}

	public static String[] deserializeStringArray(String json)
	{
		JsonElement element = parse(json);
		if (element == null || !element.isJsonArray())
			return null;
		ArrayList<String> list = new ArrayList<String>();
		for (JsonElement item : element.getAsJsonArray())
			list.add(item.isJsonNull() ? null : item.getAsString());
		return list.toArray(new String[0]);
	}

	public static String serializeRaw(String json)
	{
		return json == null ? "null" : json;
	}

	public static String deserializeRaw(String json)
	{
		return json == null || json.equals("null") ? null : json;
	}
}
