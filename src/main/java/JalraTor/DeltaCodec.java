/*
 * A byte-wise delta filter with a configurable stride. Calling decode with subtract set replaces
 * each byte by its difference from the byte one stride earlier, and calling it without subtract
 * adds that earlier byte back. The stride is the first input byte plus one, and getOutput writes
 * it back the same way. The last stride of plain bytes is kept in state across calls so
 * consecutive buffers chain, and reset zeroes it.
 */
package JalraTor;

class DeltaCodec implements TransferCodec {
   int width;
   /**
    * Holds the last width plain bytes of earlier calls, oldest first. 256 bytes covers the largest
    * width.
    */
   byte[] state;

   DeltaCodec() {
      this.width = 1;
      this.state = new byte[256];
   }

   private void clearState() {
      for(int i = 0; i < 256; ++i) {
         this.state[i] = 0;
      }

   }

   @Override
   public void reset() {
      this.clearState();
   }

   @Override
   public int decode(byte[] data, int length, boolean subtract) {
      if(subtract) {
         subtractChained(this.state, this.width, data, length);
      } else {
         addChained(this.state, this.width, data, length);
      }

      return length;
   }

   @Override
   public byte[] getOutput() {
      byte[] output = new byte[1];
      // Stores width minus one so that widths 1 to 256 fit in one byte, matching how setInput
      // reads it back.
      output[0] = (byte)(this.width - 1);
      return output;
   }

   @Override
   public void setInput(byte[] input) {
      if(input != null && input.length > 0) {
         // The byte is read unsigned, giving widths 1 to 256, which fit the
         // 256-byte history arrays.
         this.width = (input[0] & 0xFF) + 1;
      }

   }

   // Replaces each byte by its difference to the byte one stride earlier; the last stride is kept as state.
   private static void subtractChained(byte[] state, int width, byte[] data, int length) {
      // State is copied into a scratch array and written back only after the whole buffer is
      // processed. With length 0 the loops never run, position stays 0 and state comes back
      // unchanged.
      byte[] history = new byte[256];
      copy(history, 0, state, 0, width);
      int position = 0;
      int index = 0;

      while(index < length) {
         position = 0;

         while(position < width && index < length) {
            byte current = data[index];
            data[index] = (byte)(data[index] - history[position]);
            history[position] = current;
            ++index;
            ++position;
         }
      }

      // A full final stride leaves the oldest byte at index 0, so no rotation is needed.
      if(position == width) {
         position = 0;
      }

      // Rotates history so state starts with the oldest byte. With width 4 and 6 bytes, position
      // ends at 2, so state becomes history[2], history[3], history[0], history[1].
      copy(state, 0, history, position, width - position);
      copy(state, width - position, history, 0, position);
   }

   private static void copy(byte[] target, int targetOffset, byte[] source, int sourceOffset, int count) {
      for(int i = 0; i < count; ++i) {
         target[targetOffset + i] = source[sourceOffset + i];
      }

   }

   // Adds to each byte the output one stride earlier; the last stride is kept as state.
   private static void addChained(byte[] state, int width, byte[] data, int length) {
      byte[] history = new byte[256];
      int position = 0;
      copy(history, 0, state, 0, width);
      int index = 0;

      while(index < length) {
         position = 0;

         while(position < width && index < length) {
            // The decoded byte, not the delta, is stored back into history, so later strides add
            // to plain values.
            history[position] = data[index] = (byte)((history[position] + data[index]) % 256);
            ++index;
            ++position;
         }
      }

      if(position == width) {
         position = 0;
      }

      copy(state, 0, history, position, width - position);
      copy(state, width - position, history, 0, position);
   }
}
