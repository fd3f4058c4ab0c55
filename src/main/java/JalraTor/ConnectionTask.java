/*
 * On advance, encodes an EOF packet with the configured warning count and status flags under the
 * source's next sequence id, then writes it through the source's writer. Encoding failures are
 * rethrown as RuntimeException; position always reports -1.
 */
package JalraTor;

final class ConnectionTask extends BaseHandle {
  public ConnectionTask(EofPacketStatus config, ConnectionContext3 context) {
    super(context);
    this.config = config;
    this.sink = new BufferedByteSink();
  }

  private EofPacketStatus config;

  private BufferedByteSink sink;

  @Override
  public void advance() throws RuntimeException {
    byte[] payload = new byte[0];
    try {
      payload = MessageCodec2.writeEof(sink, source.nextSequenceId(), config.getWarnings(), config.getStatusFlags(), false);
    } catch (Exception ex) {
      throw new RuntimeException(ExceptionText.getMessage(ex), ex);
    }
    source.getWriter().writeBytes(payload, 0, payload.length);
  }

  @Override
  public long position() {
    return -1L;
  }
}
