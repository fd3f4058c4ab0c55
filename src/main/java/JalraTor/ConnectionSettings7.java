package JalraTor;

/**
 * Sink for named fields. Long and short fields are passed as int values, like int fields.
 */
public interface ConnectionSettings7 {
  void addIntField(String name, int value, String desc);

  void addLongField(String name, int value, String desc);

  void addShortField(String name, int value, String desc);

  void addBlobField(String name, byte[] value, String desc, String tag,
                    String directory, boolean[] parseStatus);

  void addBooleanField(String name, int value, boolean[] parseStatus);

  void writeBytes(String name, byte[] value, int index, int offset);

  void writeBytesAt(String name, byte[] value, int index, int offset);

  void addNamedField(String name, int size, String desc, String radix);

  void setValue(Object value, String name);
}
