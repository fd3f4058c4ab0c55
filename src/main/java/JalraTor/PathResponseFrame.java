/*
 * Models a QUIC PATH_RESPONSE frame, type 27, carrying eight data bytes; writeTo emits the type
 * byte, readFrom reads only the payload.
 */
package JalraTor;

class PathResponseFrame extends QuicFrame {

  public byte[] data;

  public PathResponseFrame() {
    this.type = 27;
  }

  @Override
  public void readFrom(VarIntBuffer reader) {
    this.data = reader.readBytes(8);
  }

  @Override
  public void writeTo(VarIntBuffer writer) {
    writer.writeByte(27);
    writer.writeBytes(this.data);
  }

  @Override
  public String toString() {
    return "PATH_RESPONSE: (Data: " + StringUtils3.toHex(this.data) + ")";
  }
}
