package JalraTor;

/**
 * Receives the events of a WebSocketClient (connected, frame, message, ready to send, ...), one
 * method an event.
 */
public interface WebSocketClientListener extends BlobSink {
  void writeIntString(int value, String text);

  void writeStringIntString(String first, int value, String second);

  void writeBytes(int code, byte[] data, boolean flag1, boolean flag2);

  void writeBinary(byte[] data, boolean flag);

  void writeTypedName(int type, String name);

  void writeTypedValue(int type, String value);

  void writeNamedString(String label, String value);

  void writeEnd();

  void writeFlags(String label, boolean[] values);

  void writeRecord(String name, String firstValue, String secondValue, String tertiaryValue, String quaternaryValue, boolean hasQuaternary);

  void writeTriple(int code, String label, String value);
}
