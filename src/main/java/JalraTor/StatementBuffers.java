package JalraTor;

/**
 * Groups the per-statement buffers so they can all be reset together.
 */
class StatementBuffers {
  public JweHeader header = new JweHeader();
  public BufferWriter rowBuffer = new BufferWriter();
  public BufferWriter keyBuffer = new BufferWriter();
  public BufferWriter indexBuffer = new BufferWriter();
  public BufferWriter extraBuffer = new BufferWriter();

  public void clearBuffers() {
    header.reset();
    rowBuffer.reset();
    keyBuffer.reset();
    indexBuffer.reset();
    extraBuffer.reset();
  }
}
