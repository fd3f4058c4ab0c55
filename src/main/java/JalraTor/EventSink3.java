/*
 * Declares eleven callbacks for messages, warnings, errors, start and end codes, entries, flags,
 * records, blocks, names and indexed data chunks. It holds no logic, so when they fire and in what
 * order is up to the implementing and calling code.
 */
package JalraTor;

public interface EventSink3 {
  public void onMessage(int   level, String message);
  public void onWarning(int   code,  String message);
  public void onStart  (int   method  );
  public void onError  (int   code,  String message);
  public void onEntry  (String action, String value );
  public void onFlags  (String format, boolean[] values );
  public void onRecord (String cnType, String path,     String value, String oid,   String nprefix, boolean bhasattrs);  
  public void onBlock  (byte[] data,   String action,   String path,  String state, boolean[] values   );
  public void onName   (String name  );
  public void onEnd    (int   code      );
  public void onData   (int   index, long bytes, int total, byte[] data);
}
