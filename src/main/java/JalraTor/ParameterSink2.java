/*
 * Sink interface extending BlobSink, with writes addressed by value index or statement key: bytes,
 * strings, string pairs, handles with flags, ints and binary data.
 */
package JalraTor;

interface ParameterSink2 extends BlobSink {
  void writeByte(int valueIndex);

  void writeString(int valueIndex, String value);

  void writeNamedString(String stmtKey, String value);

  void writeStringPair(int valueIndex, String value, String stmtKey);

  void writeLongs(int paramIndex, long handle, long flags, int value);

  void writeInt(int length);

  void writeBinary(int valueIndex, long handle, int stmtKey, byte[] value);

}
