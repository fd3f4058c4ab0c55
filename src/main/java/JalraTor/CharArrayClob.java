package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
* Read-only Clob backed by a char array.
*/
class CharArrayClob implements Clob {
  
  /** The underlying buffer. */
  private char[] chars;
  
  /** Creates a buffer out of a char[]. */
  public CharArrayClob(char[] chars) {
    // The array is kept as given, so later changes by the caller show through this Clob.
    this.chars = chars;
  }
  
  /** Returns the length of the array. */
  @Override
  public long length() throws SQLException {
    return this.chars.length;
  }
  
  /**
   * Positions are 1-based, as in JDBC: pos 1 with length 3 returns chars 0 to 2.
   */
  @Override
  public String getSubString(long pos, int length) throws SQLException {
    checkRange(pos, length);
    return new String(this.chars, ((int)pos)-1, length);
  }
  
  /** Returns a reader. */
  @Override
  public Reader getCharacterStream() throws SQLException {
    return new CharArrayReader(this.chars);
  }
  
  /** Writes the data to an ascii stream. */
  @Override
  public InputStream getAsciiStream() throws SQLException {
    String s = new String( this.chars );
    // Encoding errors are swallowed, so callers get null rather than an exception.
    try { return new ByteArrayInputStream( StringUtils.toAsciiBytes(s) ); }
    catch (Exception e) { }
    return null;
  }
  
  /** Position is not supported. */
  @Override
  public long position(String searchstr, long start) throws SQLException {
    throw SqlExceptions.createErrorException("position() is not supported.");
  }
  
  /** Position is not supported. */
  @Override
  public long position(Clob searchstr, long start) throws SQLException {
    throw SqlExceptions.createErrorException("position() is not supported.");
  }
  
  /** Modify is not supported. */
  @Override
  public int setString(long pos, String str) throws SQLException {
    throw SqlExceptions.createErrorException("setString() is not supported.");
  }
  
  /** Modify is not supported. */
  @Override
  public int setString(long pos, String str, int offset, int len)
                       throws SQLException {
    throw SqlExceptions.createErrorException("setString() is not supported.");
  }
  
  /** Modify is not supported. */
  @Override
  public OutputStream setAsciiStream(long pos) throws SQLException {
    throw SqlExceptions.createErrorException("setAsciiStream() is not supported.");
  }
  
  /** Modify is not supported. */
  @Override
  public Writer setCharacterStream(long pos) throws SQLException {
    throw SqlExceptions.createErrorException("setCharacterStream() is not supported.");
  }
  
  /** Modify is not supported. */
  @Override
  public void truncate(long len) throws SQLException {
    throw SqlExceptions.createErrorException("truncate() is not supported.");
  }

  @Override
  public void free() throws SQLException {
    // Nothing to free.
  }

  @Override
  public Reader getCharacterStream(long pos, long length) throws SQLException {
    checkRange(pos, length);
    return new CharArrayReader(this.chars, ((int)pos)-1, (int)length);
  }
  
  /**
   * Rejects pos below 1 or past length+1, then rejects a span running past the end. With 5 chars,
   * pos 6 and length 0 passes and yields an empty result, while pos 4 and length 3 fails because 3
   * + 3 > 5.
   */
  private void checkRange(long pos, long length) throws SQLException {
    // The long is cut to int before subtracting, so positions beyond the int range wrap instead of
    // failing.
    int ipos = ((int)pos)-1;
    if (ipos>=0 && ipos<=this.chars.length) {
      // The value is valid
    } else {
      String message = ErrorFactory4.format(
                                          "{0} out of range: The '{1}' must be between {2} and {3}.",
                                          new Object[] {"Index", "pos", Integer.valueOf(1), Long.valueOf(length())});
      throw SqlExceptions.createErrorException(message);
    }
    if (ipos+length>this.chars.length) {
      String message = ErrorFactory4.format(
                                          "{0} out of range: The '{1}' must be less than {2}.",
                                          new Object[] {"Length", "length", Integer.valueOf(this.chars.length)});
      throw SqlExceptions.createErrorException(message);
    }
  }
  
}
