// Stand-in for the maker's core library (package fm), which no registry serves: only the members the client calls.
package fm;

import java.util.HashMap;

/** Carries dynamic properties: values that callers attach by key. */
public class Dynamic
{
	private HashMap<String, Object> _dynamicProperties = new HashMap<String, Object>();

	public HashMap<String, Object> getDynamicProperties()
	{
		return _dynamicProperties;
	}

	public void setDynamicProperties(HashMap<String, Object> value)
	{
		_dynamicProperties = value != null ? value : new HashMap<String, Object>();
	}

	public Object getDynamicValue(String key)
	{
		return _dynamicProperties.get(key);
	}

	public void setDynamicValue(String key, Object value)
	{
		_dynamicProperties.put(key, value);
	}
}
