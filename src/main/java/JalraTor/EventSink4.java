package JalraTor;

/** Event handler interface for streaming data event notifications. */

public interface EventSink4 {

  // sends status information
  public abstract void onStatus(int size);

  // sends a plain text notification (message)
  public abstract void onText(int id, String message);

  // sends flag information
  public abstract void onFlags(int id, int version, boolean[] flags);

  // sends a name value pair of information
  public abstract void onPair(String key, String value);

  /**
   * The parameter meanings follow their names; their ranges are set by the implementers.
   */
  public abstract void onTriple(int columncount, String key, String value);

  /**
   * All four values are passed through unvalidated.
   */
  public abstract void onRange(int types, long value, long rowcount, int rows);

  /**
   * One call carries one column descriptor, including keys, size and nullability.
   */
  public abstract void onRecord(String tableName, String alias, String name,
    int columnType, String fk, long colsize, int pkseq, String def, String schema,
    boolean showNotNull);

  public abstract void onHeader(String tableName, String alias, String tablePrefix,
    String columnAlias, int text, int nativeType, String localType);

  /**
   * The flags array's length and meaning belong to the implementer.
   */
  public abstract void onBlob(byte[] data, String fileName, String path, String key,
    boolean[] flags);

  // sends an object's name
  public abstract void onName(String name);

  // sends an object's code
  public abstract void onCode(int code);

  /**
   * index and rowNumber place the bytes within a stream of rows.
   */
  public abstract void onData(int index, long rowNumber, int type, byte[] data);

}
