/*
 * Groups a header and four text buffers that clearBuffers resets together in one call.
 */
package JalraTor;

class StatementBuffers {
  public JweHeader header = new JweHeader();
  public TextBuffer rowBuffer = new TextBuffer();
  public TextBuffer keyBuffer = new TextBuffer();
  public TextBuffer indexBuffer = new TextBuffer();
  public TextBuffer extraBuffer = new TextBuffer();

  public void clearBuffers() {
    header.reset();
    rowBuffer.reset();
    keyBuffer.reset();
    indexBuffer.reset();
    extraBuffer.reset();
  }
}
