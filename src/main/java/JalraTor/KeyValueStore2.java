/*
 * Contract for a string-keyed store of string values, with an int setter; every operation may
 * throw a checked exception.
 */
package JalraTor;

public abstract interface KeyValueStore2
{
  public abstract String getValue(String key)
    throws Exception;

  public abstract void setValue(String key, String value)
    throws Exception;

  public abstract void setInt(String key, int value)
    throws Exception;

  public abstract void removeKey(String key)
    throws Exception;

  public abstract boolean containsKey(String key)
    throws Exception;
}
