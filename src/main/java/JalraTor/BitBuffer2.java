/*
 * Packs variable-width bit fields, least significant bit first, into a byte array that doubles
 * when it runs short, so a reader can drain them. writeBits stores two bytes, low byte first, once
 * 16 bits have gathered. flushBits stores whatever bits are left over. readInto copies the stored
 * bytes out and rewinds both positions to zero once everything has been read.
 */
package JalraTor;

// Bit writer backed by a byte buffer that grows as needed
public class BitBuffer2 {

  protected byte[] buffer;

  int readPos;
  int writePos;

  int bitAccumulator;
  int bitCount;
  
  /**
   * Kept 20 bytes below the buffer length, as grow also does, so the two-byte store after the
   * check stays in bounds.
   */
  int flushLimit = 33048;
  
  public BitBuffer2() {
      buffer = new byte[33068];
  }
  
  public void reset() {
      readPos = 0;
      writePos = 0;
      bitAccumulator = 0;
      bitCount = 0;
  }
  
  public void grow() {
      byte[] newBuffer = new byte[buffer.length * 2];
      System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
      buffer = newBuffer;
      flushLimit	= buffer.length - 20;
  }
  
  public void flushBits() {
      if (writePos == buffer.length)
          grow();
      
      if (bitCount > 0)
          buffer[writePos++] = (byte)bitAccumulator;
      
      if (bitCount > 8)
          buffer[writePos++] = (byte)(bitAccumulator >> 8);
      
      bitAccumulator = 0;
      bitCount = 0;
  }
  
  public void writeBits(int value, int count) {
      // value must fit in count bits, or its upper bits corrupt later fields. For example,
      // writeBits(5,3) then writeBits(1,14) holds 13 in 17 bits, stores 0x0D and 0x00, and keeps 1
      // bit.
      bitAccumulator |= (value << bitCount);
      bitCount += count;
      
      if (bitCount >= 16) {
          if (writePos > flushLimit)
              grow();
          buffer[writePos++] = (byte)bitAccumulator;
          buffer[writePos++] = (byte)(bitAccumulator >> 8);
          bitAccumulator = (bitAccumulator >>> 16);
          bitCount -= 16;
      }
  }
    
  public boolean isEmpty()
  {
      return writePos == 0;
  }
  
  public int readInto(byte[] buf, int start, int len) {
      if (bitCount >= 8) {
          buffer[writePos++] = (byte)bitAccumulator;
          bitAccumulator = (bitAccumulator >>> 8);
          bitCount -= 8;
      }

      int bytesToCopy = Math.min(len, writePos - readPos);

      System.arraycopy(buffer, readPos, buf, start, bytesToCopy);
      readPos += bytesToCopy;
          
      if (readPos == writePos) {
          writePos = readPos = 0;
      }
          
      return bytesToCopy;
  }
}
