/*
 * Receiver for byte ranges written to it, with an explicit flush.
 */
package JalraTor;

public interface ByteSink4 {
  void write(byte[] data, int offset, int length);
  
  void flush();
}
