/*
 * Acts as a PacketBuffer3 whose encoder is a LongCodec, optionally starting over a caller's byte
 * array slice.
 */
package JalraTor;

class ByteSink2 extends PacketBuffer3 {
  ByteSink2() {
  }

  ByteSink2(byte[] buffer, int offset, int length) {
    this();
    setBufferSlice(buffer, offset, length);
  }

  ByteSink2(byte[] buffer) {
    this(buffer, 0, buffer.length);
  }

  @Override
  protected BinaryStreamAccessor createEncoder() {
    return new LongCodec();
  }
}
