/*
 * Declares the callbacks through which replication code reports to an observer: log lines,
 * progress, errors, status values, row events, per-table results, and raw binary or chunked data.
 */
package JalraTor;

/**
 * Receives notifications from replication operations.
 */
public interface ReplicationListener {
  void logMessage(String level, String source, String message, String details);

  void setProgress(int percent);

  void reportError(int code, String message);

  void onStatus(String name, String value);

  void onRowEvent(int eventType, String table, String message);

  void onWarning(String name, String message);

  void onReplicationResult(String source, String destination, String table, long rowCount, String query, String status, String info, String startTime, String endTime, boolean completed, boolean cancelled);

  void onInfo(String name, String message);

  void onProgressCounts(int stage, long processed, long total, int percent);

  /**
   * Because handled is an array, an implementation can set its elements, and the caller sees the
   * change after the call returns.
   */
  void onBinaryData(byte[] data, String name, String contentType, String encoding, boolean[] handled);

  void onMessage(String message);

  void onCount(int count);

  void onChunk(int index, long offset, int length, byte[] data);
}
