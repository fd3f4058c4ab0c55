/*
 * Mutable packet with a 3-byte payload length, type and status bytes, a 4-byte sequence and a
 * payload; toBytes serializes it and parse reads it back, both through PacketBuffer3.
 */
package JalraTor;

class Packet {

  private int payloadLength = 0;
  private int type = 0;
  private int status = 0;
  private int sequence = 0;

  private byte[] payload = null;

  public int getPayloadLength() {
    return this.payloadLength;
  }

  public int getType() {
    return this.type;
  }

  public int getStatus() {
    return status;
  }

  public int getSequence() {
    return sequence;
  }

  public byte[] getPayload() {
    return this.payload;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public void setSequence(int sequence) {
    this.sequence = sequence;
  }

  public void setPayload(byte[] payload) {
    this.payload = payload;
  }

  public byte[] toBytes() {

    PacketBuffer3 pbuf = new PacketBuffer3();
    // Writes a zero length placeholder first and patches it once the payload size is known,
    // keeping the header at 9 bytes.
    pbuf.writeMedium(0);
    pbuf.writeByte((byte) type);
    pbuf.writeByte((byte) status);
    pbuf.writeInt(sequence);

    if (this.payload != null) {
      pbuf.writeBytes(payload);
    }

    // A null payload is recorded as length 0.
    pbuf.putMediumAt(0, this.payload == null ? 0 : payload.length);
    return pbuf.toArray();
  }

  public void parse(byte[] bytes) {
    PacketBuffer3 pbuf = new PacketBuffer3(bytes);
    this.payloadLength = pbuf.readMedium();
    // Masking gives type and status in the range 0 to 255.
    this.type = ((int) pbuf.readByte()) & 0xFF;
    this.status = ((int) pbuf.readByte()) & 0xFF;
    this.sequence = pbuf.readInt();
    // Reads exactly payloadLength bytes. Only parse sets that field, so a packet built through
    // setters still reports 0 from getPayloadLength.
    payload = pbuf.readBytes(this.payloadLength);
  }
}
