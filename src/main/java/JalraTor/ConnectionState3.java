package JalraTor;

class ConnectionState3 {

  public JwsAlgorithm primaryState = new JwsAlgorithm();

  public BufferWriter secondaryState = new BufferWriter();

  public BufferWriter tertiaryState = new BufferWriter();

  /**
   * Resets all three states together so none is left holding old data.
   */
  public void reset() {
    this.primaryState.reset();
    this.secondaryState.reset();
    this.tertiaryState.reset();
  }
}
