/*
 * Callback interface extending ValueCallback that sets, appends, replaces, deletes and clears
 * values under a string key. Some methods also take an index; values can be strings, booleans,
 * boolean arrays, string pairs or binary data at a long position.
 */
package JalraTor;

public interface ValueBinder extends ValueCallback {
  void setIndexedString(String key, int index, String value);

  void setIndexedBooleans(String key, int index, boolean[] values);

  void appendIndexedString(String key, int index, String value);

  void replaceIndexedString(String key, int index, String value);

  void deleteKey(String key);

  void clearKey(String key);

  void setBinary(String key, long position, byte[] data);

  void setIndexedPair(String key, int index, String first, String second);

  void setBoolean(String key, boolean value);

  void setBooleanArray(String key, boolean[] values);
}
