/*
 * Gives one read, seek and length interface over three backings: a RandomAccessFile, a byte array
 * or an InputStream. Exactly one backing is set, by the constructor used, and every method
 * branches on file first, then stream, then buffer. File mode hands calls straight to
 * RandomAccessFile. Buffer mode keeps its own offset in position. Stream mode tracks bytes
 * consumed in streamPosition and can only seek by rewinding and skipping forward. Writes and
 * setLength work only in file mode.
 */
package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

class DataSource2 {
  private RandomAccessFile file = null;
  private byte[] buffer = null;
  /**
   * Read offset into buffer; used only in byte array mode.
   */
  private int position = 0;
  private InputStream stream = null;
  /**
   * Bytes consumed from stream so far; stands in for a file pointer in stream mode.
   */
  private long streamPosition = 0L;
  /**
   * Stays -1 until updateStreamLength measures the stream; length() uses it only once it is
   * positive.
   */
  private long streamLength = -1L;

  /** Creates a new DataSource2 that wraps a <code>RandomAccessFile</code> */
  public DataSource2(String name, String mode) throws IOException {
    file = new RandomAccessFile(name, mode);
  }

  /** Creates a new DataSource2 that wraps a <code>RandomAccessFile</code> */
  public DataSource2(File source, String mode) throws IOException {
    this.file = new RandomAccessFile(source, mode);
  }

  /** Creates a new DataSource2 that wraps a <code>byte[]</code> */
  public DataSource2(byte[] buf) throws IOException {
    this.buffer = ByteUtil.copy(buf);
  }

  /** Creates a new DataSource2 that wraps a <code>InputStream</code> */
  public DataSource2(InputStream str) throws IOException {
    this.stream = str;
  }

  /**
   * Returns <code>true</code> if this source refers to a RandomAccessFile, otherwise <code>false</code>.
   */
  public boolean isFileBacked() {
    return file != null;
  }

  public RandomAccessFile getFile() throws IOException {
    if (file == null) {
      throw new IOException("Not a RandomAccessFile!");
    }
    return file;
  }

  /**
   * Returns the next byte as 0 to 255, or -1 at the end. In stream mode the position advances only
   * when a byte was actually read.
   */
  public int read() throws IOException {
    if (file != null) {
      return file.read();
    } else if (stream != null) {
      int i = stream.read();
      if (i > -1) streamPosition++;
      return i;
    } else {
      if (position >= buffer.length) {
        return -1;
      }
      return buffer[position++] & 0xff;
    }
  }

  public int read(byte[] buf, int off, int len) throws IOException {
    if (file != null) {
      return file.read(buf, off, len);
    } else if (stream != null) {
      int i = stream.read(buf, off, len);
      if (i > 0) streamPosition += i;
      return i;
    } else {
      // In buffer mode a short read is clamped to what remains. For example, a 10 byte buffer at
      // position 7 with len 5 copies 3 bytes and returns 3.
      if (position >= buffer.length) {
        return -1;
      } else if (len > (buffer.length - position)) {
        len = buffer.length - position;
      }
      System.arraycopy(buffer, position, buf, off, len);
      position += len;
      return len;
    }
  }

  public int read(byte[] buf) throws IOException {
    return this.read(buf, 0, buf.length);
  }

  public int skip(int n) throws IOException {
    if (file != null) {
      return file.skipBytes(n);
    } else if (stream != null) {
      // streamPosition grows by the full n requested, whatever count stream.skip reports.
      streamPosition += n;
      return (int) stream.skip(n);
    } else {
      // In buffer mode this returns -1 at the end; otherwise the skip is clamped to the bytes
      // left.
      if (position >= buffer.length) {
        return -1;
      } else if (n > (buffer.length - position)) {
        n = buffer.length - position;
      }
      position += n;
      return n;
    }
  }

  public void write(byte[] buf) throws IOException {
    if (file != null) {
      file.write(buf);
    } else {
      throw new IOException();
    }
  }

  public void write(byte[] buf, int off, int len) throws IOException {
    if (file != null) {
      file.write(buf, off, len);
    } else {
      throw new IOException();
    }
  }

  /** Returns the current offset in this source */
  public long getPosition() throws IOException {
    if (file != null) {
      return file.getFilePointer();
    } else if (stream != null) {
      return streamPosition;
    } else {
      return position;
    }
  }

  public void seek(long pos) throws IOException {
    if (file != null) {
      file.seek(pos);
    } else if (stream != null) {
      if (stream.markSupported()) {
        stream.reset();
      } else {
        if (stream.skip(-streamPosition) != -streamPosition) {
          throw new ProtocolException(130,
              "The specified stream does not support seeking.");
        }
      }
      stream.skip(pos);
      streamPosition = pos;
    } else {
      // pos may equal buffer.length, which leaves the source at its end so the next read returns
      // -1.
      if (pos < 0 || pos > buffer.length) {
        throw new IOException("Array index out of bounds.");
      }
      position = (int) pos;
    }
  }

  /**
   * Returns the length of this source.
   */
  public long length() throws IOException {
    if (file != null) {
      return file.length();
    } else if (stream != null) {
      // Without a measured length, the stream length is estimated as bytes consumed plus
      // stream.available().
      if (streamLength > 0) {
        return streamLength;
      }else {
        return streamPosition + stream.available();
      }
    } else {
      return buffer.length;
    }
  }

  /**
   * Reads the stream length by seeking to the end of the stream.
   */
  public void updateStreamLength() throws IOException {
    if (stream == null) {
      return;
    }
    // Counts forward from the current position by skipping whatever is available until nothing
    // more can be skipped. The total becomes the cached length.
    long len0 = streamPosition;
    long available, skipped;
    while (stream.available() > 0 && (skipped = stream.skip(available = stream.available())) > 0) {
      len0 += skipped;
    }
    this.streamLength = len0;
    // A ByteArrayInputStream can be reset, so it is rewound and skipped back to the position held
    // before measuring.
    if (stream instanceof ByteArrayInputStream) {
      stream.reset();
      stream.skip(streamPosition);
      return;
    }else {
      long diff = (streamPosition - len0);
      stream.skip(diff);
    }
  }

  public void setLength(long newLength) throws IOException {
    if (file != null) {
      file.setLength(newLength);
    } else {
      throw new IOException();
    }
  }

  /**
   * Only the file backing is closed; a wrapped stream is left open.
   */
  public void close() throws IOException {
    if (file != null) file.close();
  }

  public byte readByte() throws IOException {
    if (file != null) {
      return file.readByte();
    } else if (stream != null) {
      int i = stream.read();
      if (i > -1) streamPosition++;
      return (byte) i;
    } else {
      if (position == buffer.length) {
        throw new IOException("End of input reached.");
      }
      return buffer[position++];
    }
  }
}
