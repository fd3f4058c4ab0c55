/*
 * Receives status messages tagged with a code, and counts tagged with a code.
 */
package JalraTor;

public interface StatusSink {
  void emitMessage(int code, String message);
  
  void emitCount(long count, int code);
}
