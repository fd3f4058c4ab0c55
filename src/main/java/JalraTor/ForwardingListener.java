/*
 * Adapts TransferListener callbacks to a PositionListener. Only onChunk is forwarded, as its
 * position and line. All other callbacks do nothing.
 */
package JalraTor;

class ForwardingListener implements TransferListener {

  PositionListener listener;

  public ForwardingListener(PositionListener listener) {
    this.listener = listener;
  }

  /**
   * The buffer and message are dropped. A null listener makes this a no-op.
   */
  public void onChunk(byte[] buffer, String message, long position, int line) {
    if (listener != null) {
      listener.onPosition(position, line);
    }
  }

  public void onHeaders(String[] names, boolean[] flags) {
  }

  public void onStatus(String message, int mode, int progress, String decimal,
      boolean[] flags) {
  }

  public void onFlags(int progress, boolean[] flags) {
  }

  public void onCode(int mode) {
  }
}
