package JalraTor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reports to its MimeEncoder how far a stream of known length has been read, as a status running
 * from start to end; the status is sent only when it changes, under the encoder's lock.
 */
class ProgressInputStream extends InputStream {
  private InputStream input;
  private long length;
  private int start;
  private int end;
  private MimeEncoder owner;
  private Object syncObject;
  private long count = 0;
  private int reported = -1;

  ProgressInputStream(InputStream input, long length, int start, int end,
                      MimeEncoder owner, Object syncObject) {
    this.input = input;
    this.length = length;
    this.start = start;
    this.end = end;
    this.owner = owner;
    this.syncObject = syncObject;
  }

  public int read() throws IOException {
    int b = input.read();
    if (b >= 0) {
      advance(1);
    }
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int n = input.read(b, off, len);
    if (n > 0) {
      advance(n);
    }
    return n;
  }

  public long skip(long n) throws IOException {
    long skipped = input.skip(n);
    if (skipped > 0) {
      advance(skipped);
    }
    return skipped;
  }

  public int available() throws IOException {
    return input.available();
  }

  public void close() throws IOException {
    input.close();
  }

  /**
   * A stream of unknown (zero or negative) length is reported at end as soon as anything is read.
   */
  private void advance(long n) {
    count += n;
    int status = end;
    if (length > 0 && count < length) {
      status = start + (int) ((long) (end - start) * count / length);
    }
    if (status != reported) {
      reported = status;
      synchronized (syncObject) {
        owner.onPartProgress(status);
      }
    }
  }
}
