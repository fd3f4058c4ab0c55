/*
 * Declares a write-only sink, extending ResultListenerBase, with one method per record shape. Each
 * method takes a name or integer code plus a payload such as text, bytes, flags or counts. The
 * interface holds no state or call order of its own.
 */
package JalraTor;

public interface RecordSink3 extends ResultListenerBase {
  void writeIntString(int code, String text);

  void writeStringIntString(String name, int code, String text);

  void writeIntNamed(int code, String name);

  void writeIntValue(int code, String value);

  void writeName(String name);

  void writeBytes(String name, byte[] data);

  void writeTag(String tag);

  void writeColumnDefinition(String name, String typeName, String label, int size, String format, int count,
      boolean[] options);

  void writeBinaryWithFlags(String name, String typeName, byte[] flags, boolean[] options);

  void writeBinary(String name, String typeName, byte[] data);

  void writeDetail(String detail);

  void writeMetrics(String name, int first, int second, int third, int windowSize, int viewPos, int viewSize, int viewCount,
      boolean[] options);

  void writeEnd(String name);
}
