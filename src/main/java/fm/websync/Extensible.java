/*
 * Gives each subclass a named set of raw-JSON extensions that is never null and forwards
 * single-value reads and writes to it.
 */
package fm.websync;

import fm.Dynamic;

/**
 * Carries extensions (the "ext" of a message) beside the dynamic properties.
 */
public abstract class Extensible extends Dynamic
{
	private Extensions _extensions = new Extensions();

	public Extensions getExtensions()
	{
		return _extensions;
	}

	public void setExtensions(Extensions value)
	{
		// A null replacement becomes an empty set, so the forwarding methods below never meet a
		// null.
		_extensions = value != null ? value : new Extensions();
	}

	public String getExtensionValueJson(String name)
	{
		return _extensions.getValueJson(name);
	}

	public void setExtensionValueJson(String name, String valueJson, boolean validate) throws Exception
	{
		_extensions.setValueJson(name, valueJson, validate);
	}
}
