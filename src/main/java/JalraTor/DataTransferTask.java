package JalraTor;

final class DataTransferTask extends BaseHandle {
  private final ResultSetResponse response;


  /**
   * Constructor for DataTransferTask.
   * @param connectionContext The <code>ConnectionContext</code> for the current connection.
   * @param response The <code>ResultSetResponse</code> instance containing the row data to return.
   */
  public DataTransferTask(ConnectionContext3 connectionContext, ResultSetResponse response) {
    super(connectionContext);
    this.response = response;
  }


  /**
   * Encodes the <code>ResultSetResponse</code> and writes it to the connection's output.
   */
  @Override
  public void advance() throws RuntimeException {
    byte[] messageBuffer =  new byte[0];
    
    try {
      // The character set and the sequence ids come from the connection, so the bytes match what
      // that client negotiated.
      messageBuffer = MessageCodec2.encode(this.source, this.response);
    } catch (Exception ex) {
      // Any encoding failure is rethrown unchecked with its text, and nothing is written to the
      // output.
      throw new RuntimeException(ExceptionText.getMessage(ex), ex);
    }

    // Runs only after encoding succeeds, so a partial message is never written.
    this.source.getWriter().writeBytes(messageBuffer, 0, messageBuffer.length);
  }


  /**
   * Returns the position reported by the <code>ResultSetResponse</code>.
   * @return The position of the response.
   */
  @Override
  public long position() {
    // Progress is whatever the response reports; this task keeps no count of its own.
    return this.response.getPosition();
  }
}
