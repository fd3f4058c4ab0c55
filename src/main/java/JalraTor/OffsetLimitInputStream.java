package JalraTor;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream which allows skip parameters and limits on the number of bytes that are available to be read.
 */
class OffsetLimitInputStream extends InputStream {
  private InputStream input;
  private long remaining;
  private IOException skipError = null;
  private boolean closeUnderlying = true;

  /**
   * Instantiates a new OffsetLimitInputStream
   */
  OffsetLimitInputStream(InputStream input, long offset, long limit, 
                         boolean closeUnderlying) {
    this.input = input;
    
    try {
      // A short or failed skip is not thrown here; it is stored and thrown by the first read.
      long skipped = 0;
      while (skipped < offset) {
        long n = input.skip(offset - skipped);
        if (n <= 0) {
          if (input.read() == -1) {
            break;
          }
          n = 1;
        }
        skipped += n;
      }
      if (skipped != offset) {
        skipError = new IOException();
      }
    }
    catch (IOException e) {
      skipError = e;
    }
    
    // A limit of -1 means unbounded; 0 makes the stream empty at once.
    this.remaining = limit;
    this.closeUnderlying = closeUnderlying;
  }
  
  /* (non-Javadoc)
   * @see java.io.InputStream#read()
   */
  @Override
  public int read() throws IOException {
    if(skipError != null) {
      throw skipError;
    }
    // Only single-byte read is overridden, so bulk reads go through the base class, which calls
    // this method byte by byte and keeps the limit.
    if(remaining == -1) { // ignore the remaining limit
      return input.read();
    } else if(remaining > 0) {
      --remaining;
      return input.read();
    } else { // limit reached
      return -1;
    }
  }
  
  /* (non-Javadoc)
   * @see java.io.InputStream#close()
   */
  @Override
  public void close() throws IOException {
    // When closeUnderlying is false, the caller keeps ownership of the wrapped stream.
    if(closeUnderlying) {
      input.close();
    }
  }
}
