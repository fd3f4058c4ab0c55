package JalraTor;

/**
 * Receives progress notifications while an operation is running.
 *
 */
public interface ProgressListener3 {
  /**
   * onStep is called to indicate to the listener that an action of a given type is underway.
   *
   * @param method   The method currently being processed.
   * @param protocol The accompanying text.
   */
  void onStep(int method, String protocol);

  /**
   * onCount is called to indicate to the listener that there has been more progress.
   *
   * @param current The current amount of progress.
   * @param total   The total amount.
   */
  void onCount(long current, int total);
}
