/*
 * Callback interface for log and status notifications; each kind of report arrives through its own
 * notify method, from a bare message to records carrying code, state, table name, timing text, row
 * counts or raw bytes. No call order is defined, and the methods declare no checked exceptions, so
 * an implementer can signal failure only by throwing unchecked ones.
 */
package JalraTor;

public interface LogSink3 {

  public abstract void notifyStatus(int level, String message);

  public abstract void notifyRecord(String loglevel, int rowcount, String tablename);

  public abstract void notifyCode(int code, String message);

  public abstract void notifyDetail(int code, String state, String tablename, String message);

  public abstract void notifyFullDetail(int code, String ctypestring, String state, String tablename, String message);

  public abstract void notifyPair(int code, String state, String message);

  public abstract void notifyList(String[] lines);

  public abstract void notifyBatch(String level, String state, String table, String[] schema, boolean isWarn);

  public abstract void notifyBlob(byte[] message, String code, String state, String reason, String details,
                                  String time, boolean[] args);

  public abstract void notifyMessage(String message);

  public abstract void notifyArray(int level, String state, String details, String time, String[] cargs);

  public abstract void notifyData(int level, String state, String details, String reason, long rows, int cargs, byte[] message);

}
