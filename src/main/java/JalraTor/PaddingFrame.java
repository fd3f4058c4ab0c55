/*
 * A zero-padding frame of type 0, one byte long by default, that never elicits an acknowledgement.
 */
package JalraTor;

class PaddingFrame extends QuicFrame {
  public int padLength;

  public PaddingFrame() {
    padLength = 1;
    type = 0;
  }

  public PaddingFrame(int padLength) {
    this.padLength = padLength;
    type = 0;
  }

  @Override
  public boolean isAckEliciting() {
    return false;
  }


  @Override
  public void readFrom(VarIntBuffer buf) {
    // Counts zeros from the current position up to the first non-zero byte or the buffer end;
    // three zeros then 0x01 gives 3, leaving the position on the 0x01.
    int startPos = buf.getPosition();
    int endPos = startPos;

    while (endPos < buf.getLength() && buf.getByte(endPos) == 0) {
      endPos++;
    }

    buf.seek(endPos);
    padLength = endPos - startPos;
  }

  @Override
  public void writeTo(VarIntBuffer buf) {
    byte[] padding = new byte[padLength];
    for (int i = 0; i < padding.length; i++) {
      padding[i] = 0;
    }
    buf.writeBytes2(padding);
  }

  @Override
  public String toString() {
    return "PADDING: (" + padLength + ")";
  }
}
