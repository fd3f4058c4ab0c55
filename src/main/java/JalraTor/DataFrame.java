package JalraTor;

/**
 * Represents a DataFrame.
 */
class DataFrame extends Packet{
  private int padLength = 0;
  private byte[] data = null;

  /**
   * Set data and data length
   * @param buffer the data buffer
   * @param padLen not used
   * @param dataLength data length
   */
  public void setData(byte[] buffer, int padLen, int dataLength) {
    // The array is sized by dataLength alone and padLen is ignored, so a zero length yields an
    // empty array rather than null.
    data = new byte[dataLength];
    if (dataLength > 0) {
      System.arraycopy(buffer, 0, data, 0, dataLength);
    }
  }

  public int getPadLength()
  {
    return this.padLength;
  }

  public byte[] getData()
  {
    return data;
  }

  /**
   * Determine if this frame is end stream.
   * @return true for yes. 
   */
  public boolean isEndStream()
  {
    // Bit 0x1 of the status flags marks the last frame of the stream.
    return (getStatus() & 0x1) == 0x1; // 0x1 END_STREAM
  }

  /**
   * Set END STREAM flag
   */
  public void setEndStream()
  {
    this.setStatus(getStatus() | 0x1);  // 0x1 END_STREAM
  }

  @Override
  public byte[] toBytes()
  {
    PacketBuffer3 buffer = new PacketBuffer3();
    if (padLength > 0) {
      buffer.writeByte((byte)padLength);
      // The PADDED flag (0x8) is set only when a pad-length byte is written, so the parse side
      // knows to read it.
      this.setStatus(getStatus() | 0x8); // PADDED
    } else {
      this.setStatus(getStatus() & ~0x8);
    }
    buffer.writeBytes(data);
    if (padLength > 0) {
      buffer.writeBytes(new byte[padLength]);
    }
    // Type 0 identifies a data frame; it is set on every serialization.
    this.setType(0);
    this.setPayload(buffer.toArray());
    return super.toBytes();
  }

  @Override
  public void parse(byte[] buffer)
  {
    super.parse(buffer);
    PacketBuffer3 payload = new PacketBuffer3(this.getPayload());
    int dataLength = getPayloadLength();
    // has pad length
    if ((this.getStatus() & 0x8) == 0x8) {
      // The pad byte is masked to read as unsigned 0..255, so a byte of 0xFF becomes 255 rather
      // than -1.
      padLength = 0x000000FF & (payload.readByte());
      // The payload holds one pad-length byte, then the data, then the padding. For example, a
      // payload of 10 with pad 3 leaves 6 bytes of data.
      dataLength = dataLength - 1 - padLength;
      // The check runs after dataLength is reduced and compares the pad against the whole payload
      // length.
      if(this.getPadLength() >= this.getPayloadLength())
      {
        throw new ProtocolException(
          1,
          "PROTOCOL_ERROR: Receive Data Frame with PadLength "+this.getPadLength()+" more than dataLen "+dataLength + "."
          );
      }
    } 
    data = payload.readBytes(dataLength);
  }
}
