package JalraTor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream in tokens that end at a delimiter, such as a blank line or a MIME boundary. The
 * delimiter is always consumed; it is part of the returned token only when includeDelimiter is
 * set. The position counts the bytes handed out, while the consumed count also covers the bytes
 * read ahead from the underlying stream.
 */
class BoundaryInputStream extends InputStream {
  private static final int CHUNK = 8192;

  private InputStream input;
  private byte[] delimiter;
  private boolean includeDelimiter = false;
  private byte[] buffer = new byte[CHUNK];
  private byte[] pushback = new byte[0];
  private int pushbackPos = 0;
  private int bufferStart = 0;
  private int bufferEnd = 0;
  private long position = 0;
  private long consumed = 0;
  private boolean eof = false;

  BoundaryInputStream(InputStream input, byte[] delimiter) {
    this.input = input;
    setDelimiter(delimiter);
  }

  public void setDelimiter(byte[] delimiter) {
    if (delimiter == null || delimiter.length == 0) {
      throw new ProtocolException(201, "The delimiter cannot be empty.");
    }
    this.delimiter = delimiter;
  }

  public void setIncludeDelimiter(boolean includeDelimiter) {
    this.includeDelimiter = includeDelimiter;
  }

  public long getPosition() {
    return position;
  }

  public long getConsumed() {
    return consumed;
  }

  /**
   * Returns the bytes up to the next delimiter, or up to the end of the input when there is none.
   */
  public byte[] readToken() throws ProtocolException {
    ByteQueue token = new ByteQueue();
    scan(token);
    return token.toByteArray();
  }

  /**
   * Like readToken, but gives null when the input ends before the delimiter.
   */
  public byte[] readHeaders() throws ProtocolException {
    ByteQueue token = new ByteQueue();
    return scan(token) ? token.toByteArray() : null;
  }

  /**
   * Skips past the next delimiter and reports whether one was found.
   */
  public boolean findDelimiter() throws ProtocolException {
    return scan(null);
  }

  /**
   * Skips the text ahead of the next delimiter (a MIME preamble) and returns it, decoded with the
   * given character settings.
   */
  public String advance(MimeCharsetCodec codec) throws ProtocolException {
    ByteQueue token = new ByteQueue();
    boolean include = includeDelimiter;
    includeDelimiter = false;
    try {
      scan(token);
    } finally {
      includeDelimiter = include;
    }
    return codec.decodeWithCharset(token.toByteArray());
  }

  private boolean scan(ByteQueue token) throws ProtocolException {
    try {
      int matched = 0;
      while (true) {
        int b = next();
        if (b < 0) {
          // A partial match at the end of the input is ordinary data.
          if (token != null && matched > 0) {
            token.putRange(delimiter, 0, matched);
          }
          return false;
        }
        if ((byte) b == delimiter[matched]) {
          matched++;
          if (matched == delimiter.length) {
            if (token != null && includeDelimiter) {
              token.append(delimiter);
            }
            return true;
          }
        } else if (matched > 0) {
          // Keep the first byte of the partial match and look again from the one after it.
          if (token != null) {
            token.append(delimiter[0]);
          }
          byte[] again = new byte[matched + pushback.length - pushbackPos];
          System.arraycopy(delimiter, 1, again, 0, matched - 1);
          again[matched - 1] = (byte) b;
          System.arraycopy(pushback, pushbackPos, again, matched, pushback.length - pushbackPos);
          pushback = again;
          pushbackPos = 0;
          position -= matched;
          matched = 0;
        } else if (token != null) {
          token.append((byte) b);
        }
      }
    } catch (IOException e) {
      throw new ProtocolException(e);
    }
  }

  private int next() throws IOException {
    if (pushbackPos < pushback.length) {
      position++;
      return pushback[pushbackPos++] & 0xff;
    }
    if (bufferStart == bufferEnd && !fill()) {
      return -1;
    }
    position++;
    return buffer[bufferStart++] & 0xff;
  }

  private boolean fill() throws IOException {
    if (eof) {
      return false;
    }
    int n = input.read(buffer, 0, buffer.length);
    if (n <= 0) {
      eof = true;
      return false;
    }
    consumed += n;
    bufferStart = 0;
    bufferEnd = n;
    return true;
  }

  public int read() throws IOException {
    return next();
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    if (pushbackPos < pushback.length) {
      int n = Math.min(len, pushback.length - pushbackPos);
      System.arraycopy(pushback, pushbackPos, b, off, n);
      pushbackPos += n;
      position += n;
      return n;
    }
    if (bufferStart == bufferEnd && !fill()) {
      return -1;
    }
    int n = Math.min(len, bufferEnd - bufferStart);
    System.arraycopy(buffer, bufferStart, b, off, n);
    bufferStart += n;
    position += n;
    return n;
  }

  public int available() throws IOException {
    return (pushback.length - pushbackPos) + (bufferEnd - bufferStart) + input.available();
  }

  public void close() throws IOException {
    input.close();
  }
}
