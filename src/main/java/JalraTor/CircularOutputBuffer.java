package JalraTor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sliding window over recently written bytes; data reaches the output only when the window fills
 * or flushBuffer is called.
 */
public class CircularOutputBuffer {
  byte[] buffer;
  int writePos;
  int flushPos;
  int capacity = 0;
  OutputStream output;

  /**
   * Resizes the window buffer.
   * 
   * @param newSize The new size of the window.
   */
  public void resize(int newSize)
  {
    // The array is reused when the size is unchanged, but positions always reset, so old contents
    // are no longer reachable through peekBack.
    if (buffer == null || capacity != newSize) {
      buffer = new byte[newSize];
    }
    capacity = newSize;
    writePos = 0;
    flushPos = 0;
  }

  /**
   * Sets a new output stream after flushing to the old one, if any.
   * 
   * @param output The new output stream.
   * @exception IOException
   */
  public void setOutput(OutputStream output) throws IOException
  {
    // Pending bytes go to the previous stream before it is replaced; with no prior output and
    // pending data, flushBuffer would dereference null.
    close();
    this.output = output;
  }

  /**
   * Flushes any remaining data and detaches the current output stream.
   * 
   * @exception IOException - if unable to write buffered data to the stream.
   */
  public void close() throws IOException
  {
    flushBuffer();
    output = null;
  }

  /**
   * Resets the current read/write positions to 0.
   * 
   * @param retainPosition True to retain position, false to reset position to 0.
   */
  public void resetPositions(boolean retainPosition)
  {
    if (retainPosition == false) {
      flushPos = 0;
      writePos = 0;
    }
  }

  /**
   * Flush data in the internal buffer to the output stream.
   * 
   * @exception IOException - if unable to write data to the stream.
   */
  public void flushBuffer() throws IOException
  {
    int bytesLeft = writePos - flushPos;
    if (bytesLeft == 0)
      return;
    output.write(buffer, flushPos, bytesLeft);
    // After a full flush the write position wraps to 0, e.g. capacity 8 and writePos 8 leads to
    // writePos 0 and flushPos 0.
    if (writePos >= capacity)
      writePos = 0;
    flushPos = writePos;
  }

  /**
   * Repeats previously decoded bytes. These are copied out of the buffer and re-appended to the end.
   * 
   * @param dist The distance back into the buffer to start.
   * @param length The number of bytes to repeat.
   * @exception IOException
   */
  public void repeatBytes(int dist, int length) throws IOException
  {
    // Note that dist-1 is needed since peekBack starts from the end
    int copyPos = writePos - dist - 1;
    // Wraps negative positions, e.g. capacity 8, writePos 2, dist 4 gives 2-4-1=-3, then 5.
    if (copyPos < 0)
      copyPos += capacity;

    while (length != 0) {
      if (copyPos >= capacity)
        copyPos = 0;
      // Copying one byte at a time lets the source overlap bytes written in this same call, so a
      // short distance repeats a pattern.
      buffer[writePos++] = buffer[copyPos++];
      if (writePos >= capacity)
        flushBuffer();

      --length;
    }
  }

  /**
   * Writes a single decoded byte into the internal buffer.
   * 
   * @param value The decoded byte to store.
   * @exception IOException - if unable to flush data to an output stream.
   */
  public void writeByte(byte value) throws IOException
  {
    buffer[writePos++] = value;
    if (writePos >= capacity)
      flushBuffer();
  }

  /**
   * Retrieves a previously decoded byte from the internal buffer.
   * 
   * @param distance The distance from the end of the buffer to retrieve data from. Zero means retrieve the last byte
   * added.
   * @return The byte retrieved.
   */
  public byte peekBack(int distance)
  {
    // Minus 1 is needed because the end position is [end-1]
    int peekPos = writePos - distance - 1;
    // Wrap around, use addition instead of subtraction.
    if (peekPos < 0)
      peekPos += capacity;

    return buffer[peekPos];
  }
}
