/*
 * Packet holder whose payload is read as unsigned 16-bit values only when type is 43.
 */
package JalraTor;

class IntShortPacket {
   public int type = 0;
   public byte[] data = SettingsBase.EMPTY_BYTES;

   public int[] readShorts() {
      if (this.type == 43) {
         Buffer buffer = new Buffer(this.data);
         int[] values = new int[buffer.getLength() / 2];

         for(int i = 0; i < values.length; ++i) {
            // Masking turns each signed short into a value from 0 to 65535.
            values[i] = buffer.readShort() & 65535;
         }

         return values;
      } else {
         return new int[0];
      }
   }
}
