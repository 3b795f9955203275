package fm.websync;

import java.util.LinkedHashMap;

/**
 * Named extension values, each held as raw JSON.
 */
public class Extensions
{
	/**
	 * Insertion order is kept, so names come back in the order first set, and replacing a value
	 * keeps its place.
	 */
	private LinkedHashMap<String, String> _values = new LinkedHashMap<String, String>();

	public int getCount()
	{
		return _values.size();
	}

	public String[] getNames()
	{
		// A new array each call; changing it leaves the map as it was.
		return _values.keySet().toArray(new String[0]);
	}

	public String getValueJson(String name)
	{
		return _values.get(name);
	}

	/**
	 * A null value removes the extension. With validate, invalid JSON throws.
	 */
	public void setValueJson(String name, String valueJson, boolean validate) throws Exception
	{
		if (valueJson == null)
		{
			_values.remove(name);
			return;
		}
		if (validate && !fm.Serializer.isValidJson(valueJson))
			throw new Exception("The value is not valid JSON.");
		_values.put(name, valueJson);
	}
}
