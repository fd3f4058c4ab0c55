/*
 * Reads and writes a NEW_CONN_ID QUIC frame: sequence number, retire-prior-to value, a
 * length-prefixed connection ID and a 16-byte token.
 */
package JalraTor;

class NewConnectionIdFrame extends QuicFrame {
  public long seqNum;
  public long retirePriorTo;
  public byte[] connId;
  public byte[] authToken;

  public NewConnectionIdFrame() {
    this.type = 24;
  }

  @Override
  public void readFrom(VarIntBuffer data) {
    // Reading starts at the sequence number, so the type byte that writeTo emits must already be
    // consumed.
    this.seqNum = data.readVarInt();
    this.retirePriorTo = data.readVarInt();

    // The length is one unsigned byte, 0 to 255, matching the single length byte that writeTo
    // writes.
    int connIdLength = data.readByte() & 0xFF;
    this.connId = data.readBytes(connIdLength);
    this.authToken = data.readBytes(16);
  }

  @Override
  public void writeTo(VarIntBuffer data) {
    data.writeByte(24);
    data.writeVarInt(this.seqNum);
    data.writeVarInt(this.retirePriorTo);

    data.writeByte(this.connId.length);
    data.writeBytes(this.connId);
    data.writeBytes(this.authToken);
  }

  @Override
  public String toString() {
    return "NEW_CONN_ID: ("
        + "SeqNum: " + this.seqNum
        + ", RetirePriorTo: " + this.retirePriorTo
        + ", ConnId: " + StringUtils3.toHexString(this.connId)
        + ")";
  }
}
