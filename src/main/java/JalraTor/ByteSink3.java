package JalraTor;

/**
 * Receives a byte range; implementations read len bytes of b from offset.
 */
public interface ByteSink3
{
  void write(byte[] b, int offset, int len);
}
