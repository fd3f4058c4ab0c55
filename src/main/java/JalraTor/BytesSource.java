/*
 * Pushes the whole byte array to a RawWriter on each advance. Null or empty data writes nothing,
 * and position always reports -1.
 */
package JalraTor;

final class BytesSource extends BaseHandle {
  private byte[] data;
  private RawWriter sink;

  public BytesSource(byte[] content, RawWriter writer) {
    super(null);
    data = content;
    sink = writer;
  }

  @Override
  public void advance() throws RuntimeException {
    if ((data == null) || (data.length == 0)) {
      return;
    }

    sink.writeBytes(data, 0, data.length);
  }

  @Override
  public long position() {
    return -1L;
  }
}
