package cdata.sql;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Values that the parts working on one statement share by key.
 */
public class DataStatementStateStore
{
	private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<String, Object>();

	public Object get(String key)
	{
		return values.get(key);
	}

	/**
	 * Stores a value under the key; a null value removes the key.
	 */
	public void put(String key, Object value)
	{
		if (value == null)
			values.remove(key);
		else
			values.put(key, value);
	}
}
