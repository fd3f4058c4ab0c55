/*
 * Sink contract for a byte array slice given by offset and length; implementations may throw any
 * exception.
 */
package JalraTor;

public interface ByteSink5 {
  void writeBytes(byte[] bytes, int offset, int length) throws Exception;
}
