/*
 * Models a QUIC CRYPTO frame of type 0x06 that carries a byte payload together with its offset in
 * the crypto stream; the offset and the length are variable-length integers.
 */
package JalraTor;

class CryptoFrame extends QuicFrame {
  public long offset;
  public byte[] data;

  public CryptoFrame() {
    type = 0x06;
    }

  public CryptoFrame(long offset, byte[] data) {
    type = 0x06;
    this.offset = offset;
    this.data = data;
    }

  @Override
  public void readFrom(VarIntBuffer bb) {
    // Reading starts at the offset, so the type byte must already have been consumed, while
    // writeTo emits it.
    offset = bb.readVarInt();
    long length = bb.readVarInt();
    data = bb.readBytes((int)length);
    }

  @Override
  public void writeTo(VarIntBuffer bb) {
    bb.writeByte(0x06);
    bb.writeVarInt(offset);
    bb.writeBytes2(data);
    }

  @Override
  public String toString() {
    return "CRYPTO: (Offset: " + offset + ", Length: " + data.length + ")";
    }

}
