/*
 * Declares logging callbacks for plain messages, numeric codes, counts and byte buffers. Some
 * entries are paired with driver, library and task strings or with boolean arrays.
 */
package JalraTor;

public interface OdbcLogSink {
  void logEvent(String message, int drl, String driver);
    
  void logFileEntry(String task, String library, boolean management, long buffer, String driver);

  void logCode(int drl);

  void logCodeMessage(int code, String message);

  void logBytes(String message, byte[] buf);

  void logTextByCode(int code, String message);

  void logColumns(byte[] buf, String driver, String library, String task, boolean[] result);

  void logText(String message);

  void logCount(int param);

  void logBinary(int drl, long management, int buffer, byte[] result);
}
