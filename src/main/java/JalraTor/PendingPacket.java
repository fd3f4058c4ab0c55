/*
 * Gathers the bytes of a sent packet, its acknowledgement buffer and a length, filled in together
 * through reset.
 */
package JalraTor;

class PendingPacket extends ElementBase {
   private BinaryBuffer sentData = new BinaryBuffer();
   private BinaryBuffer sentAck = new BinaryBuffer();
   private int sentLength;

   public PendingPacket() {
   }

   public void reset(byte[] sent, int sentLength, BinaryBuffer ack, int length) {
      // The sent bytes are inserted as a prefix and the ack buffer is appended, so earlier buffer
      // contents are kept.
      this.sentData.insertBytesPrefix(sent, sentLength);
      this.sentAck.appendBuffer(ack);
      this.sentLength = length;
   }
}
