/*
 * Rewrites, in place, the 32-bit operands that follow E8 or E9 opcode bytes in a caller's buffer,
 * turning them between relative and absolute form. decode runs decodeBlock on each chunk and adds
 * the returned count to processedBytes, so later chunks compute addresses from their offset in the
 * whole stream. decodeBlock also leaves prevMask behind for the next call. reset clears both
 * values before a new stream.
 */
package JalraTor;

class BcjX86Decoder
  implements TransferCodec
{
  int processedBytes = 0;
  int prevMask;
  
  @Override
  public void reset()
  {
    this.prevMask = 0;
    this.processedBytes = 0;
  }
  
  @Override
  public int decode(byte[] buffer, int size, boolean flag)
  {
    // The return value is how many leading bytes are finished; bytes from that index onward are
    // left unconverted.
    int i = decodeBlock(buffer, size, this.processedBytes, this.prevMask, flag);
    this.processedBytes += i;
    return i;
  }

@Override
public byte[] getOutput() {
	
	return new byte[0];
}

@Override
public void setInput(byte[] bb) {
	
	
}
  
  private static boolean isEndByte(int value)
  {
    // Only the low byte counts, so a Java byte of -1 matches 255 just as 0 matches 0.
    value &= 0xFF;
    return (value == 0) || (value == 255);
  }
  
  private int decodeBlock(byte[] buffer, int size, int startPos, int state, boolean flag)
  {
    byte[] maskToAllowed = {
      1, 
      1, 
      1, 
      0, 
      1, 
      0, 
      0, 
      0 };
    byte[] maskToBitNumber = { 
    
      0, 
      1, 
      2, 
      2, 
      3, 
      3, 
      3, 
      3 };
    int i = 0;
    int mask = state & 7;
    
    // Fewer than five bytes cannot hold an opcode and its operand, so nothing is converted and
    // prevMask is kept.
    if (size < 5) {
      return 0;
    }
    // Addresses are measured from the end of the five-byte instruction.
    startPos += 5;
    int prevPos = -1;
    for (;;)
    {
      int limit = size - 4;
      // find the next E8/E9 opcode
      for (; (i < limit) && ((buffer[i] & 0xFE) != 232); i++) {}
      int distance = i - prevPos;
      // Reaching the end stores the mask, shifted by the trailing gap, in prevMask for the next
      // call.
      if (i >= limit) {
        this.prevMask = distance > 3 ? 0 : mask << distance - 1 & 0x7;
        return i;
      }
      // mask keeps one bit per opcode byte seen in the last three positions; a gap larger than
      // three clears it.
      if (distance > 3) {
        mask = 0;
      } else {
        mask = mask << distance - 1 & 0x7;
        if (mask != 0) {
          byte b = buffer[(i + 4 - maskToBitNumber[mask])];
          if ((maskToAllowed[mask] == 0) || (isEndByte(b))) {
            prevPos = i;
            mask = mask << 1 & 0x7 | 0x1;
            i++;
            continue;
          }
        }
      }
      prevPos = i;
      if (isEndByte(buffer[(i + 4)])) {
        // The operand is assembled little-endian from the four bytes after the opcode.
        int src = buffer[(i + 4)] << 24 & 0xFF000000 | buffer[(i + 3)] << 16 & 0xFF0000 | buffer[(i + 2)] << 8 & 0xFF00 | buffer[(i + 1)] & 0xFF;
        int dest;
        do {
          if (flag)
            dest = startPos + i + src;
          else {
            // Example: an opcode at i=0 of the first chunk with operand 0x10 gives 0x10 - 5 = 0x0B
            // when flag is false, and 5 + 0x10 = 0x15 when true.
            dest = src - (startPos + i);
          }
          
          if (mask == 0) {
            break;
          }
          int bitPos = maskToBitNumber[mask] * 8;
          if (!isEndByte(dest >> 24 - bitPos & 0xFF)) {
            break;
          }
          src = dest ^ (1 << 32 - bitPos) - 1;
        } while (true);
        
        // The top byte becomes 0xFF when bit 24 of dest is set and 0x00 otherwise.
        buffer[(i + 4)] = ((byte)(~((dest >> 24 & 0x1) - 1) & 0xFF));
        buffer[(i + 3)] = ((byte)(dest >> 16 & 0xFF));
        buffer[(i + 2)] = ((byte)(dest >> 8 & 0xFF));
        buffer[(i + 1)] = ((byte)(dest & 0xFF));
        i += 5;
      } else {
        mask = mask << 1 & 0x7 | 0x1;
        i++;
      }
    }
  }

  
  
}
