/*
 * Keeps RowStateHandler entries by string key in a Hashtable, and every access is guarded by one
 * private lock object; clear closes each entry before emptying the table.
 */
package JalraTor;

import cdata.sql.ILogger;

import java.util.Enumeration;
import java.util.Hashtable;

public class ObjectCache
		implements ObjectStore
{
	private Hashtable<String, RowStateHandler> entries;
	private ILogger logger;
	private final Object lock = new Object();

	public ObjectCache(ILogger logger)
	{
		this.entries = new Hashtable();
		this.logger = logger;
	}

	public void put(String key, RowStateHandler value)
	{
		synchronized (this.lock)
		{
			this.entries.put(key, value);
		}
	}

	public RowStateHandler get(String key)
	{
		synchronized (this.lock)
		{
			// A missing key yields null.
			if (this.entries.containsKey(key))
				return this.entries.get(key);
		}
		return null;
	}

	public void remove(String key)
	{
		synchronized (this.lock)
		{
			this.entries.remove(key);
		}
	}

	public void clear()
	{
		synchronized (this.lock)
		{
			Enumeration keys = this.entries.keys();
			while (keys.hasMoreElements())
			{
				RowStateHandler entry = this.entries.get(keys.nextElement());
				try
				{
					// A failure to close one entry is logged at level 4 when a logger exists, and
					// it does not stop the remaining entries from being closed.
					entry.close();
				}
				catch (Exception e)
				{
					if (this.logger != null)
						this.logger.log(4, LogCategory.ERROR, ExceptionText.format(e));
				}
			}
			this.entries.clear();
		}
	}
}
