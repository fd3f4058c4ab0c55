/*
 * Declares sixteen void put methods that accept values one call at a time, ranging from single
 * ints and strings to string records, boolean flag arrays and byte blocks. The interface itself
 * holds no state and sets no order of calls.
 */
package JalraTor;

public interface ValueSink3
{

  void putString(int channel, String item);

  void putRecord(String id, String family, String pattern, String length, String bounds, String marker);

  void putPair(String channel, String item);

  void putLabel(int value, String name);

  void putCode(int value, String name);

  void putInt(int source);

  void putFlags(String name, boolean[] value);

  void putTriple(int place, String title, String alt);

  void putIntString(String place, int value, String label);

  void putBytes(byte[] data, String nameHint, String idHint, String cid, boolean[] encodingness);

  void putLongBlock(int place, long nsIndex, int code, byte[] data);

  void putNamedCount(String dataType, int value, String count);

  void putNamedValue(String field, String collection);

  void putRow(String place, String field, String value, String schema, String index, boolean value1);

  void putName(String name);

  void putCount(int unused);

}
