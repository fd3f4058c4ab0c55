/*
 * QUIC RESET_STREAM frame holding a stream id, an application error code and a final size.
 * readFrom and writeTo handle these three fields as variable-length integers in the same order.
 */
package JalraTor;

class ResetStreamFrame extends QuicFrame {
  public long streamId;
  public long appErrorCode;
  public long finalSize;

  public ResetStreamFrame() {
    this.type = 0x04;
  }

  public ResetStreamFrame(long streamId, long appErrorCode, long finalSize) {
    this.type = 0x04;
    this.streamId = streamId;
    this.appErrorCode = appErrorCode;
    this.finalSize = finalSize;
  }

  @Override
  public void readFrom(VarIntBuffer r) {
    // Reads only the three fields; writeTo emits the type code ahead of them.
    this.streamId = r.readVarInt();
    this.appErrorCode = r.readVarInt();
    this.finalSize = r.readVarInt();
  }

  @Override
  public void writeTo(VarIntBuffer b) {
    b.writeInt(0x04); // FrameType.RESET_STREAM
    b.writeVarInt(this.streamId);
    b.writeVarInt(this.appErrorCode);
    b.writeVarInt(this.finalSize);
  }

  @Override
  public String toString() {
    return "RESET_STREAM: (StreamId: " + this.streamId +
        ", AppErrorCode: " + this.appErrorCode +
        ", FinalSize: " + this.finalSize + ")";
  }
}
