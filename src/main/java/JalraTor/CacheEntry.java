package JalraTor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A cached value, stored under the hash of its cache key, that stays fresh for maxAge
 * milliseconds after it was created.
 */
public class CacheEntry
{
  private String keyHash;
  private Object value;
  private long created;
  private long maxAge;

  public CacheEntry(byte[] cacheKey, Object value, long maxAge)
  {
    this.keyHash = hashKey(cacheKey);
    this.value = value;
    this.maxAge = maxAge;
    this.created = MapUtil.now();
  }

  public static String hashKey(byte[] cacheKey)
  {
    try
    {
      return ByteUtil.toHex(MessageDigest.getInstance("SHA-256").digest(cacheKey));
    }
    catch (NoSuchAlgorithmException ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  public String getKeyHash()
  {
    return this.keyHash;
  }

  public Object getValue()
  {
    return this.value;
  }

  public boolean isFresh()
  {
    return MapUtil.now() - this.created < this.maxAge;
  }

  public boolean isNewerThan(CacheEntry other)
  {
    return other == null || this.created > other.created;
  }
}
