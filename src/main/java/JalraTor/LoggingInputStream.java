package JalraTor;

import java.io.IOException;
import java.io.InputStream;

/** LoggingInputStream */
class LoggingInputStream extends InputStream {

  /** prefix for messages */
  private String prefix = "";

  /**
   * Bytes are logged only while this channel reports isClosed() as true.
   */
  private BinaryChannel logger = null;

  private InputStream source = null;

  /** Initializes a new instance of the LoggingInputStream class. */
  public LoggingInputStream(InputStream source, BinaryChannel bc,
                            String prefix, String headers) {
    this.source = source;
    logger = bc;
    // This replaces only the parameter, so a null prefix is stored as "".
    if (prefix == null) {
      prefix = "";
    }
    this.prefix = prefix;
    // Headers are written once at construction, before any body bytes are read.
    logHeaders(headers);
  }

  @Override
  public int available() throws IOException {
    return source.available();
  }

  @Override
  public int read() throws IOException {
    int bite = source.read();
    if (bite != -1) { // if not end of stream
      // A single byte is logged only when one was actually read; -1 means end of stream and logs
      // nothing.
      byte[] bs = new byte[] { (byte)(bite & 0xff) };
      logBytes(bs, 0, 1);
    }
    return bite;
  }

  @Override
  public int read(byte[] buffer, int offset, int len) throws IOException {
    int length = source.read(buffer, offset, len);
    // Returns of 0 or -1 log nothing, and only the bytes actually filled are logged.
    if (length>0) {
      logBytes(buffer, offset, length);
    }
    return length;
  }

  /**
   * Closes the underlying stream.
   */
  @Override
  public void close() throws IOException {
    source.close();
  }

  private void logHeaders(String headers) {

    String header = headers;

    if (logger != null && logger.isClosed()) {
      if (header != null && header.length() > 0) {
        // Headers always end with exactly one blank line: "a\r\n" gets one more CRLF, and "a" gets
        // two.
        if (!header.endsWith("\r\n\r\n")) {
          // if there is a single CRLF at the end then add one more
          if (header.endsWith("\r\n")) {
            header += "\r\n";
          }
          // no CRLF at the end then add two of them
          else {
            header += "\r\n\r\n";
          }
        }
        byte[] bheaders = ByteUtil.toBytes(header);
        logger.writeDataBytes(prefix, bheaders, 0, bheaders.length);
      }
    }
  }

  private void logBytes(byte[] b, int offset, int length) {
    if (logger != null && logger.isClosed()) {
      logger.writeDataBytes(prefix, b, offset, length);
    }
  }
}
