/*
 * Keeps result rows by key in one static Hashtable, so every instance shares the same entries;
 * open and close have no work to do.
 */
package JalraTor;

import java.util.Hashtable;

class MemorySharedStorage implements SessionStore
{
  private static Hashtable<String, ResultRow> cache = new Hashtable<String, ResultRow>();

  @Override
  public void open() throws ConnectorException
  {
  }

  @Override
  public void close() throws ConnectorException
  {
  }

  @Override
  public ResultRow lookup(String key) throws ConnectorException
  {
    synchronized (cache)
    {
      // Check and get run under the same lock, so a concurrent register cannot remove the entry
      // between them; the caller gets what RowBufferFactory.copy returns.
      if (cache.containsKey(key))
        return RowBufferFactory.copy(cache.get(key));
      else
        return null;
    }
  }

  @Override
  public void register(String key, ResultRow value)
    throws ConnectorException
  {
    synchronized (cache)
    {
      // Hashtable rejects null values, so a null value removes the key instead.
      if (value == null)
      {
        if (cache.containsKey(key))
          cache.remove(key);
      }
      else
      {
        cache.put(key, value);
      }
    }
  }
}
