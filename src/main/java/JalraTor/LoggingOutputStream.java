/*
 * An output stream that passes every write to a wrapped stream and then copies the same bytes to a
 * BinaryChannel under a fixed name, after an optional header written once at construction.
 */
package JalraTor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 将输出流内容写入日志
 */
class LoggingOutputStream extends java.io.OutputStream {
  public LoggingOutputStream(OutputStream out, BinaryChannel channel, String name, String header) {
    logName = "";
    target = out;
    logger = channel;
    logName = name;
    writeHeader(header);
  }

  @Override
  public void write(int value) throws IOException {
    // The wrapped stream is written first, so a write that throws there logs nothing.
    target.write(value);
    byte[] single = new byte[1];
    // Only the low eight bits are kept, as the OutputStream contract for write(int) requires.
    single[0] = (byte) (value & 255);
    logger.writeDataBytes(logName, single, 0, 1);
  }

  @Override
  public void write(byte[] buffer, int offset, int length) throws IOException {
    target.write(buffer, offset, length);
    logger.writeDataBytes(logName, buffer, offset, length);
  }

  private void writeHeader(String header) {
    String text = header;
    // The header is written only when the channel is non-null and reports isClosed as true. It is
    // padded to end in a blank line, so "GET" becomes "GET\r\n\r\n" and "GET\r\n" gains one more
    // CRLF; a null or empty header writes nothing.
    if (logger != null && logger.isClosed()) {
      if (text == null || text.length() == 0) {
        return;
      }
      if (!text.endsWith("\r\n\r\n")) {
        if (text.endsWith("\r\n"))
          text = (new StringBuilder()).append(text).append("\r\n").toString();
        else
          text = (new StringBuilder()).append(text).append("\r\n\r\n").toString();
      }
      byte[] bytes = ByteUtil.toBytes(text);
      logger.writeDataBytes(logName, bytes, 0, bytes.length);
    }
  }

  private BinaryChannel logger;
  private OutputStream target;
  private String logName;
}
