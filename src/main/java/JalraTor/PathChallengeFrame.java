/*
 * Holds a QUIC PATH_CHALLENGE frame (type 26) with 8 bytes of data, read by readFrom and written
 * as the type varint followed by those bytes.
 */
package JalraTor;

class PathChallengeFrame extends QuicFrame {
   public byte[] data;

   public PathChallengeFrame() {
      this.type = 26;
   }

   @Override
   public void readFrom(VarIntBuffer buff) {
      this.data = buff.readBytes(8);
   }

   @Override
   public void writeTo(VarIntBuffer buff) {
      buff.writeVarInt(26);
      buff.writeBytes2(this.data);
   }

   @Override
   public String toString() {
      return "PATH_CHALLENGE: (Data: " + StringUtils3.toHex(this.data) + ")";
   }
}
