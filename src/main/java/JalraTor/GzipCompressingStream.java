package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

/**
 * InputStream that yields the gzip-compressed form of a prefix followed by the source stream.
 */
class GzipCompressingStream
  extends InputStream
{
  private InputStream source = null;
  
  private boolean finished = false;
  
  private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  
  private byte[] chunk = SettingsBase.EMPTY_BYTES;
  private int chunkLength = 0;
  private int chunkOffset = 0;
  
  GZIPOutputStream gzip = null;
  
  public GzipCompressingStream(byte[] paramArrayOfByte, InputStream paramInputStream)
  {
    this.source = paramInputStream;
    try
    {
      this.gzip = new GZIPOutputStream(this.buffer);
      // The prefix goes into the first compressor. Construction errors are ignored, leaving gzip
      // possibly null.
      if ((paramArrayOfByte != null) && (paramArrayOfByte.length > 0)) {
        this.gzip.write(paramArrayOfByte, 0, paramArrayOfByte.length);
      }
    }
    catch (Exception localException1) {}
  }
  
  @Override
  public int read()
    throws IOException
  {
    // Returns -1 only once fill has run and produced nothing.
    if (remaining() == 0)
    {
      fill();
      if (remaining() == 0) {
        return -1;
      }
    }
    return this.chunk[(this.chunkOffset++)] & 0xFF;
  }
  
  @Override
  public int read(byte[] paramArrayOfByte)
    throws IOException
  {
    return read(paramArrayOfByte, 0, paramArrayOfByte.length);
  }
  
  @Override
  public int read(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws IOException
  {
    int j = 0;
    // Returns -1 at end of stream when bytes are requested, and short counts are possible.
    while (j < paramInt2)
    {
      if (remaining() == 0) {
        fill();
      }
      if (remaining() == 0) {
        break;
      }
      int i = Math.min(paramInt2 - j, remaining());
      System.arraycopy(this.chunk, this.chunkOffset, paramArrayOfByte, paramInt1 + j, i);
      
      j += i;
      this.chunkOffset += i;
    }
    return (j == 0) && (paramInt2 > 0) ? -1 : j;
  }
  
  @Override
  public int available()
    throws IOException
  {
    // Adds the source's estimate to the buffered compressed bytes; this is not an exact count.
    int i = remaining() + this.source.available();
    return i > 0 ? i : 0;
  }
  
  @Override
  public void close()
    throws IOException
  {
    // Any later read or available call fails because the source is null.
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
    while (remaining() == 0)
    {
      // Reads in blocks of 4096 bytes.
      byte[] arrayOfByte = new byte['က'];
      int i = this.source.read(arrayOfByte, 0, arrayOfByte.length);
      if (i <= 0)
      {
        // At end of source, finish writes the last bytes and the gzip trailer.
        this.gzip.finish();
        this.gzip.close();
        
        this.finished = true;
        this.chunk = this.buffer.toByteArray();
        this.chunkOffset = 0;
        this.chunkLength = this.chunk.length;
        
        break;
      }
      this.gzip.write(arrayOfByte, 0, i);
      if (this.buffer.size() > 0)
      {
        this.chunk = this.buffer.toByteArray();
        this.chunkOffset = 0;
        this.chunkLength = this.chunk.length;
        
        this.buffer.reset();
      }
    }
  }
  
  private int remaining()
  {
    return this.chunkLength - this.chunkOffset;
  }
}
