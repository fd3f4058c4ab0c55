/*
 * Wraps a source stream and doubles each '.' byte that starts a line, meaning the first byte or
 * one after a line feed, so ".a\n.b" reads as "..a\n..b". Source bytes not yet emitted stay in
 * buffer between calls.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;

class DotStuffingInputStream extends InputStream
{

  private byte buffer[] = new byte[0]; 
  private int start = 0;
  private int count = 0;
  private boolean newLine = true;
  InputStream src;

  DotStuffingInputStream(InputStream src)
  {
    this.src = src;
  }

  @Override
  public int read()
    throws IOException
  {
    byte c[] = new byte[1];
    int n = read(c, 0, 1);
    if(n == -1)
      return -1;
    else
      return c[0] & 255;
  }

  @Override
  public int read(byte b[], int off, int len)
    throws IOException
  {
    // Refills only when more is asked for than is pending; pending bytes move to the front of a
    // new buffer sized to len.
    if(len > count)
    {
      byte temp[] = buffer;
      buffer = new byte[len];
      System.arraycopy(temp, start, buffer, 0, count);
      int offset = count;
      int lim = len - count;
      int n = src.read(buffer, offset, lim);
      if(n == -1)
      {
        if(count == 0)
          return -1;
      } else
      {
        count += n;
      }
      start = 0;
    }
    int bOffset = 0;
    int end = start + count;
    for(; bOffset < len && start < end;)
    {
      // a dot at the start of a line is written twice
      if(buffer[start] == 46 && newLine)
      {
        // start is not advanced, so with newLine now false the next pass copies the same dot
        // again, producing the doubled byte.
        b[off + bOffset++] = 46;
        newLine = false;
      } else
      {
        newLine = buffer[start] == 10;
        b[off + bOffset++] = buffer[start++];
      }
    }

    count = end - start;
    return bOffset;
  }

  @Override
  public void close()
    throws IOException
  {
    src.close();
  }
}
