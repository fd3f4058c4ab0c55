/*
 * An InputStream that yields the gzip compression of an optional prefix followed by a source
 * stream's bytes, compressing only as the caller reads. fill pulls 4096-byte blocks from the
 * source into a GZIPOutputStream backed by buffer, then moves any emitted bytes into chunk. The
 * read methods consume chunk through chunkOffset. When the source ends, fill writes the gzip
 * trailer and sets finished, after which reads return -1 once chunk is drained.
 */
package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

class GzipCompressingStream
  extends InputStream
{
  private InputStream source = null;
  
  private boolean finished = false;
  
  private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  
  /**
   * Holds compressed bytes not yet read; remaining() is chunkLength minus chunkOffset.
   */
  private byte[] chunk = SettingsBase.EMPTY_BYTES;
  private int chunkLength = 0;
  private int chunkOffset = 0;
  
  GZIPOutputStream gzip = null;
  
  public GzipCompressingStream(byte[] prefix, InputStream input)
  {
    this.source = input;
    try
    {
      this.gzip = new GZIPOutputStream(this.buffer);
      if ((prefix != null) && (prefix.length > 0)) {
        // The prefix is compressed ahead of every source byte, so it becomes the start of the
        // decompressed data.
        this.gzip.write(prefix, 0, prefix.length);
      }
    }
    catch (Exception ignored) {}
  }
  
  @Override
  public int read()
    throws IOException
  {
    if (remaining() == 0)
    {
      fill();
      if (remaining() == 0) {
        return -1;
      }
    }
    // Masking gives 0 to 255, so a 0xFF byte is not mistaken for the -1 end marker.
    return this.chunk[(this.chunkOffset++)] & 0xFF;
  }
  
  @Override
  public int read(byte[] bytes)
    throws IOException
  {
    return read(bytes, 0, bytes.length);
  }
  
  @Override
  public int read(byte[] bytes, int offset, int length)
    throws IOException
  {
    int total = 0;
    // Returns -1 at end of stream when bytes are requested, and short counts are possible.
    while (total < length)
    {
      if (remaining() == 0) {
        fill();
      }
      if (remaining() == 0) {
        break;
      }
      int count = Math.min(length - total, remaining());
      System.arraycopy(this.chunk, this.chunkOffset, bytes, offset + total, count);
      
      total += count;
      this.chunkOffset += count;
    }
    return (total == 0) && (length > 0) ? -1 : total;
  }
  
  @Override
  public int available()
    throws IOException
  {
    // A rough figure: buffered compressed bytes plus the source's uncompressed available count.
    int estimate = remaining() + this.source.available();
    return estimate > 0 ? estimate : 0;
  }
  
  @Override
  public void close()
    throws IOException
  {
    // Closes only the source; the gzip stream is finished inside fill.
    this.source.close();
    this.source = null;
  }
  
  // Reads from the source and compresses until compressed output is available or the source ends
  private void fill()
    throws IOException
  {
    if (this.finished) {
      return;
    }
    // Loops because the deflater may buffer a whole block and emit nothing yet.
    while (remaining() == 0)
    {
      byte[] block = new byte[4096];
      int bytesRead = this.source.read(block, 0, block.length);
      if (bytesRead <= 0)
      {
        // At end of source, finish writes the last bytes and the gzip trailer.
        this.gzip.finish();
        this.gzip.close();
        
        this.finished = true;
        // Takes whatever output is left plus the trailer as the final chunk.
        this.chunk = this.buffer.toByteArray();
        this.chunkOffset = 0;
        this.chunkLength = this.chunk.length;
        
        break;
      }
      this.gzip.write(block, 0, bytesRead);
      if (this.buffer.size() > 0)
      {
        this.chunk = this.buffer.toByteArray();
        this.chunkOffset = 0;
        this.chunkLength = this.chunk.length;
        
        // Resetting the buffer means the next toByteArray holds only output produced after this
        // point.
        this.buffer.reset();
      }
    }
  }
  
  private int remaining()
  {
    return this.chunkLength - this.chunkOffset;
  }
}
