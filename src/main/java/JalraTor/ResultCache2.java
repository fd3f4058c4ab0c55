/*
 * Caches CacheEntry objects by key hash, with every access serialized on one lock object. An entry
 * is cleared by storing null under its key. get clears a stale entry when it reads it, and put
 * runs an eviction pass once the count exceeds 200.
 */
package JalraTor;

import java.util.Hashtable;
import java.util.Vector;

public class ResultCache2
{
  private Hashtable cache = new Hashtable();
  private Object lock = new Object();
  private int maxSize = 200;

  public void put(CacheEntry ce)
  {
    synchronized(this.lock)
    {
      MapUtil.put(this.cache, ce.getKeyHash(), ce);

      if (MapUtil.size(this.cache) > this.maxSize)
      {
        evict();
      }
    }
  }

  public CacheEntry get(byte[] cacheKey)
  {
    synchronized (this.lock)
    {
      String keyHash = CacheEntry.hashKey(cacheKey);
      CacheEntry result = (CacheEntry)MapUtil.get(this.cache, keyHash);

      // A stale entry is cleared on read so the caller sees null rather than an expired result.
      if ((result != null) && (!result.isFresh()))
      {
        MapUtil.put(this.cache, keyHash, null);
        result = null;
      }

      return result;
    }
  }

  /**
   * Runs under put's lock. It clears the entry that isNewerThan ranks oldest plus every stale one,
   * so 201 entries with 3 stale drop up to 4.
   */
  private void evict()
  {
    CacheEntry oldest = null;
    EnumerationIterator keyEnum = MapUtil.keys(this.cache);
    Vector staleEntries = new Vector();

    while (keyEnum.hasNext())
    {
      String key = (String)keyEnum.next();
      CacheEntry current = (CacheEntry)MapUtil.get(this.cache, key);

      // Null values left by earlier clears are skipped.
      if (current != null)
      {
        if (!current.isFresh())
        {
          staleEntries.add(key);
        }

        if ((oldest == null) || oldest.isNewerThan(current))
        {
          oldest = current;
        }

      }

    }

    if (oldest != null)
    {
      MapUtil.put(this.cache, oldest.getKeyHash(), null);
    }

    for (int i = 0; i < staleEntries.size(); ++i)
    {
      MapUtil.put(this.cache, (String)staleEntries.get(i), null);
    }
  }
}
