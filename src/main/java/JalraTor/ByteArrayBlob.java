/*
 * Wraps an in-memory byte array as a read-only JDBC Blob. length, getBytes and both
 * getBinaryStream variants read from the array; every search or mutating method throws an error
 * exception built by SqlExceptions. Positions are 1-based, as JDBC uses them. getBytes and the
 * ranged stream share checkRange, which converts the position to a 0-based offset before any copy
 * or stream is made.
 */
package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

class ByteArrayBlob implements Blob {

  /**
   * Stored as given by the constructor with no copy made, so later changes to the caller's array
   * show through every read.
   */
  private byte[] data;

  public ByteArrayBlob(byte[] data) {
    this.data = data;
  }

  public long length() throws SQLException {
    return data.length;
  }

  public byte[] getBytes(long pos, int len) throws SQLException {
    checkRange(pos, len);
    byte[] ret = new byte[len];
    // The 1-based pos becomes a 0-based offset: pos 3 with len 2 copies data[2] and data[3].
    System.arraycopy(data, (int)pos - 1, ret, 0, len);
    return ret;
  }

  public InputStream getBinaryStream() throws SQLException {
    return new ByteArrayInputStream(data);
  }

  public long position(byte[] pattern, long start) throws SQLException {
    throw SqlExceptions.createErrorException("position() is not supported.");
  }

  public long position(Blob pattern, long start) throws SQLException {
    throw SqlExceptions.createErrorException("position() is not supported.");
  }

  public int setBytes(long pos, byte[] bytes) throws SQLException {
    throw SqlExceptions.createErrorException("setBytes() is not supported.");
  }

  public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
    throw SqlExceptions.createErrorException("setBytes() is not supported.");
  }

  public OutputStream setBinaryStream(long pos) throws SQLException {
    throw SqlExceptions.createErrorException("setBinaryStream() is not supported.");
  }

  public void truncate(long len) throws SQLException {
    throw SqlExceptions.createErrorException("truncate() is not supported.");
  }

  /**
   * No resources are held, so this does nothing and reads still work after it.
   */
  public void free() throws SQLException {
  }

  public InputStream getBinaryStream(long pos, long len) throws SQLException {
    checkRange(pos, len);
    return new ByteArrayInputStream(data, (int)pos - 1, (int)len);
  }

  /**
   * Rejects a start outside 1..length and a span past the end. For length 10, pos 8 and len 4,
   * newPos is 7 and 7+4=11 > 10, so the length error is thrown. An empty array fails every call,
   * since newPos >= 0 equals data.length.
   */
  private void checkRange(long pos, long len) throws SQLException {
    int newPos = (int)pos - 1;
    if(newPos < 0 || newPos >= data.length) {
      throw SqlExceptions.createErrorException(ErrorFactory4.formatMessage("{0} out of range: The '{1}' must be between {2} and {3}.", new Object[]{"Index", "pos", 1, length()}));
    }
    if(newPos + len > (long) data.length) {
      throw SqlExceptions.createErrorException(ErrorFactory4.formatMessage("{0} out of range: The '{1}' must be less than {2}.", new Object[]{"Length", "length", data.length}));
    }
  }

}
