/*
 * Buffers incoming bytes and passes slices of the size set by setRemaining to the onSegment hook,
 * whose body here is empty; reset clears the buffer, the size and the read offset.
 */
package JalraTor;

class BoundedChunkReader {

   private TextBuffer byteCMchunk;
   private int cm;
   private int offset;

public BoundedChunkReader() {
  byteCMchunk = new TextBuffer();
  reset();
}

public boolean isComplete() {
  return cm == 0;
}

public void reset() {
  byteCMchunk.clear();
  cm = 0;
  offset = 0;
}

public void setRemaining(int cm) {
  this.cm = cm;
}

public void onSegment(byte[] buffer,int offset,int length) {
}

/**
 * Example: with size 4, an empty buffer and 6 bytes in, one 4-byte slice from offset 0 goes to
 * onSegment, the other 2 bytes stay buffered, and 6 is returned.
 */
public int transfer(byte[] buffer, int index, int count) {
   int start = index;
   byteCMchunk.append(java.util.Arrays.copyOfRange(buffer,index,index+count),count);
   int tocopy = 0;
   while (cm > 0 && count > 0) {
      int available = byteCMchunk.length()-offset;
      if (cm <= available) {
         // we have a chunk
         tocopy = count+cm+offset-byteCMchunk.length();
         count-=tocopy;
         index+=tocopy;
         int savelength = cm;
         onSegment(byteCMchunk.getBytes(),offset,savelength);
         offset+=savelength;
      }
      else {
         tocopy = count;
         index+=tocopy;
         break;
      }
   }

   return index-start;
}

}
