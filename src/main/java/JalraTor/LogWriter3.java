package JalraTor;

/**
 * Callback interface for operation events.
 */
public interface LogWriter3 extends BlobSink {
  /**
   * Implementations receive operation events through these callbacks, including errors, status and
   * state changes.
   */
  public void onError(int code, String description);

  public void onStatus(int code, String description);

  void onLog(String source, int level, String message);

  void onClosed(int code, String description);

  public void onMessage(int code, String message, String type);

  public void onStateChanged(boolean active);

  /**
   * The listener sets the first element of the array to accept or reject.
   */
  public void onAccept(boolean[] accept);

  /**
   * Called to notify the caller of the beginning of the operation.
   */
  public void onBegin();

  /**
   * Called to notify the caller of the completion of the operation.
   */
  public void onEnd();

  /**
   * The count accompanies each data chunk delivered during the operation.
   */
  public void onData(long count, byte[] data);
}
