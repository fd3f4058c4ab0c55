package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;

/**
 * A content buffer held in memory, or in a file when a path is given. Writes always go to the
 * end; reads share one position, which rewind() sets back to the start, so a stream taken before
 * a rewind reads from the start afterwards.
 */
class MimeEncoder2 {
  private String charset;
  private RandomAccessFile file = null;
  private byte[] data = new byte[0];
  private int length = 0;
  private long position = 0;
  private Writer writer = null;

  MimeEncoder2(String filePath) {
    this("", filePath);
  }

  MimeEncoder2(String charset, String filePath) {
    this.charset = charset;
    if (filePath != null && filePath.length() > 0) {
      try {
        file = new RandomAccessFile(filePath, "rw");
      } catch (IOException e) {
        throw new ProtocolException(e);
      }
    }
  }

  public void setCharset(String charset) {
    this.charset = charset;
  }

  public long getLength() throws IOException {
    return file != null ? file.length() : length;
  }

  public boolean isEmpty() throws IOException {
    return getLength() == 0;
  }

  public void rewind() {
    position = 0;
  }

  public void truncate() throws IOException {
    if (file != null) {
      file.setLength(0);
    } else {
      data = new byte[0];
      length = 0;
    }
    position = 0;
  }

  public void append(byte[] b) throws IOException {
    append(b, 0, b.length);
  }

  public void append(byte[] b, int off, int len) throws IOException {
    if (file != null) {
      file.seek(file.length());
      file.write(b, off, len);
      return;
    }
    if (length + len > data.length) {
      byte[] grown = new byte[Math.max(length + len, data.length * 2)];
      System.arraycopy(data, 0, grown, 0, length);
      data = grown;
    }
    System.arraycopy(b, off, data, length, len);
    length += len;
  }

  private int readAt(long from, byte[] b, int off, int len) throws IOException {
    long available = getLength() - from;
    if (available <= 0) {
      return -1;
    }
    int n = (int) Math.min(len, available);
    if (file != null) {
      file.seek(from);
      file.readFully(b, off, n);
    } else {
      System.arraycopy(data, (int) from, b, off, n);
    }
    return n;
  }

  public OutputStream getOutputStream() {
    return new OutputStream() {
      public void write(int b) throws IOException {
        append(new byte[] { (byte) b }, 0, 1);
      }

      public void write(byte[] b, int off, int len) throws IOException {
        append(b, off, len);
      }
    };
  }

  public InputStream getInputStream() {
    return new InputStream() {
      public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
      }

      public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
          return 0;
        }
        int n = readAt(position, b, off, len);
        if (n > 0) {
          position += n;
        }
        return n;
      }

      public int available() throws IOException {
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, getLength() - position));
      }
    };
  }

  /**
   * A writer that appends text in the buffer's charset (UTF-8 when none is set); finish() flushes
   * it.
   */
  public Writer getWriter() throws IOException {
    if (writer == null) {
      writer = new OutputStreamWriter(getOutputStream(), ByteUtil.isNullOrEmpty(charset) ? "UTF-8" : charset);
    }
    return writer;
  }

  /**
   * Flushes pending text and rewinds, so the content can be read from the start.
   */
  public void finish() throws IOException {
    if (writer != null) {
      writer.flush();
    }
    rewind();
  }

  public void copyTo(OutputStream os) throws IOException {
    byte[] b = new byte[4096];
    long from = 0;
    int n;
    while ((n = readAt(from, b, 0, b.length)) > 0) {
      os.write(b, 0, n);
      from += n;
    }
  }

  public void copyTo(ByteQueue queue) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copyTo(out);
    queue.append(out.toByteArray());
  }

  public void close() {
    if (file != null) {
      try {
        file.close();
      } catch (IOException e) {
      }
      file = null;
    }
    data = new byte[0];
    length = 0;
    position = 0;
    writer = null;
  }
}
