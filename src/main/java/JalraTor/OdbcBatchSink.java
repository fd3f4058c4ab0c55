/*
 * Declares logging callbacks for string pairs, rows carrying strings, bytes or flags, and indexed
 * messages.
 */
package JalraTor;

public interface OdbcBatchSink {
  void logPair(String first, String second);

  void logBinaryRow(String driver, String library, String task, byte[] method);

  void logRow(String driver, String library, String task, String method);

  void logIndexed(int param, String message);

  void logArrayRow(String driver, String[] library, String task, boolean[] method);
}
