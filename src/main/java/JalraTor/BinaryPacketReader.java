package JalraTor;

import java.io.ByteArrayOutputStream;

/**
 * Buffers incoming bytes and resolves complete binary packets for the driver.
 */
final class BinaryPacketReader {
  // fields
  private final ResultSink channel;
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private long version = 0L;

  // constructor
  public BinaryPacketReader(ResultSink channel) {
    this.channel = channel;
    // The sink is given the same buffer this reader drains, so every byte passed to feed ends up
    // in buffer and is then consumed by readPacket.
    this.channel.setSource(new BufferSink(buffer));
  }

  /**
   * Sets the version passed to header parsing.
   * @param version Protocol version.
   */
  public void setVersion(long version) {
    this.version = version;
  }

  /**
   * Feeds raw bytes into the reader buffer.
   * @param bytes Source buffer.
   * @param offset Start offset within the buffer.
   * @param length Number of bytes to read.
   */
  public void feed(byte[] bytes, int offset, int length) {
    this.channel.writeRaw(bytes, offset, length);
  }

  /**
   * Attempts to extract the next complete packet.
   * @return PacketHeader2 if available, otherwise null.
   * @throws Exception Propagates PacketHeader2 parsing errors.
   */
  public PacketHeader2 readPacket() throws Exception {
    // Fewer than 4 buffered bytes is treated as an incomplete header and yields null, leaving the
    // buffer unchanged for a later call.
    if (this.buffer.size() < 4) return null;

    byte[] bytes = this.buffer.toByteArray();
    PacketHeader2 tempHeader = PacketHeader2.parseHeader(bytes, this.version);

    int payloadLength = tempHeader.payloadLength;
    // A negative remainder means the packet is not fully buffered yet; the whole buffer is kept
    // and null is returned so the next feed can complete it.
    int remaining = bytes.length - payloadLength;
    if (remaining < 0) return null;

    byte[] payload = new byte[payloadLength];
    System.arraycopy(bytes, 0, payload, 0, payloadLength);

    PacketHeader2 packet = new PacketHeader2(tempHeader.sequenceId, payload);

    // Only the bytes after this packet are written back, so any partial next packet stays at the
    // front of the buffer.
    this.buffer.reset();
    this.buffer.write(bytes, payloadLength, remaining);

    return packet;
  }

  /**
   * Sink implementation that stores incoming bytes in a buffer.
   */
  class BufferSink implements ByteSink3 {
    // fields
    private ByteArrayOutputStream out;

    // constructor
    public BufferSink(ByteArrayOutputStream out) {
      this.out = out;
    }

    /**
     * Writes bytes into the buffer.
     * @param bytes Source buffer.
     * @param offset Start offset within the buffer.
     * @param length Number of bytes to write.
     */
    @Override
    public void write(byte[] bytes, int offset, int length) {
      this.out.write(bytes, offset, length);
    }
  }
}
