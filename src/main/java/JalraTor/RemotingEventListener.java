/*
 * Declares callbacks through which a producer reports typed named fields, byte writes and values,
 * followed by connection, data, message and statement events keyed by connection id or name.
 */
package JalraTor;

public interface RemotingEventListener {
  void addIntField(String name, int value, String desc);

  void addLongField(String name, int value, String desc);

  void addShortField(String name, int value, String desc);

  void addBlobField(String name, byte[] value, String desc, String tag,
                    String directory, boolean[] parseStatus);

  /**
   * parseStatus and the other boolean[] arguments are arrays, so an implementation can write flags
   * back for the caller to read.
   */
  void addBooleanField(String name, int value, boolean[] parseStatus);

  void writeBytes(String name, byte[] value, int index, int offset);

  void writeBytesAt(String name, byte[] value, int index, int offset);

  void addNamedField(String name, int size, String desc, String radix);

  void setValue(Object value, String name);

  /*
   * The events of the remoting server's connections and sessions.
   */
  void onConnectionFlags(String id, int flag, boolean[] params);
  void onConnectionOpened(String id, int error, String data);
  void onConnectionClosed(String id, int result, String code);
  void onConnectionError(String id, int error, String code);
  void onData(String connectionName, byte[] data, int offset, int length);
  /**
   * There are two onMessage overloads, and a call with only a connection id selects the
   * one-argument form rather than this one.
   */
  void onMessage(String connectionName, String text);
  /**
   * A session listed or changed the server's databases or users.
   */
  void onMessage(String connectionId);
  void onStatement(String connectionId, String database, Object statement);
}
