package JalraTor;

public interface MessageListener2 {
  /**
   * Receives a message tagged with the group it belongs to.
   */
  public void onMessage(int groupIndex, String message);
  /**
   * Progress uses a long for the amount done but an int for the total.
   */
  public void onProgress(long current, int total);
}
