/*
 * Groups three state objects, which reset() clears together in the order declared.
 */
package JalraTor;

class ConnectionState3 {

  public JwsAlgorithm primaryState = new JwsAlgorithm();

  public TextBuffer secondaryState = new TextBuffer();

  public TextBuffer tertiaryState = new TextBuffer();

  public void reset() {
    this.primaryState.reset();
    this.secondaryState.reset();
    this.tertiaryState.reset();
  }
}
