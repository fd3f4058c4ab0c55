package JalraTor;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Reads typed values from a byte source, little- or big-endian, and can mark a position and go
 * back to it.
 */
interface BinaryReader {

  boolean hasMore() throws IOException;

  int available() throws IOException;

  void mark() throws IOException;

  void reset() throws IOException;

  int readUnsignedByte() throws IOException;

  int readUnsignedShortLE() throws IOException;

  int readUnsignedMediumLE() throws IOException;

  int readIntLE() throws IOException;

  long readLongLE() throws IOException;

  float readFloatLE() throws IOException;

  double readDoubleLE() throws IOException;

  int readUnsignedShortBE() throws IOException;

  int readUnsignedMediumBE() throws IOException;

  int readIntBE() throws IOException;

  long readLongBE() throws IOException;

  float readFloatBE() throws IOException;

  double readDoubleBE() throws IOException;

  byte[] readBytes(int byteCount) throws IOException;

  String readString(int byteCount, Charset charset) throws IOException;
}
