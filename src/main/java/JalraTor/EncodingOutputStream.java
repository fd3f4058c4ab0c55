package JalraTor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that passes the data written to it to a stream writer.
 * Subclasses can write a header before the first data and a trailer on close.
 * Closing this stream also closes the underlying sink.
 */
class EncodingOutputStream extends OutputStream
{      
  /** The writer that data written to this stream goes to. */
  protected DeflateStreamWriter writer = null;  
  /** The sink that receives the writer's output. */
  protected OutputSink sink = null;
  /** True if the header has been written. */
  protected boolean headerWritten = false;        
  /** True if the stream is closed. */
  boolean closed = true;
  
  /**
   * Constructs a stream without a writer or sink.
   */
  public EncodingOutputStream()
  {
	// The no-argument form leaves writer and sink null, so a subclass must set both before
	// writing, flushing or closing.
	sink = null;
    writer = null;
    closed = false;
  }
  
  /**
   * Constructs a stream that writes to the given output stream.
   * @param stream The underlying output stream.
   */
  public EncodingOutputStream(OutputStream stream)
  {
    sink = new TeeOutputStream(stream, null);
    writer = new DeflateStreamWriter(sink);
    headerWritten = false;
    closed = false;
  }
  
  /**
   * Disables/enables the output to the stream.
   * @param enabled True to enable data going to the output stream; false otherwise.
   */
  void setSinkEnabled(boolean enabled)
  {
    if (sink != null) sink.setEnabled(enabled);
  }
  
  /**
   * Sets the level for the stream writer.
   */
  void setLevel(int level)
  {
    writer.setLevel(level);
  }
  
  /**
   * Writes the header. 
   * @throws IOException 
   */
  protected void writeHeader() throws IOException
  {
  }
  
  /**
   * Writes the trailer.
   * @throws IOException 
   */
  protected void writeTrailer() throws IOException
  {
  }
  
  /**
   * Writes a single byte.
   * @param value The byte to be written.
   * @throws IOException Thrown if an error occurs.
   */
  @Override
  public void write(int value) throws IOException
  {
    byte[] b = new byte[1];
    b[0] = (byte)value;
    write(b, 0, 1);
  }
  
  /**
   * Writes all bytes of the given array.
   * @param buf The data to be written.
   * @throws IOException Thrown if an error occurs. 
   */
  @Override
  public void write(byte[] buf) throws IOException
  {
    write(buf, 0, buf.length);
  }

  /**
   * Writes part of the given array.
   * @param buf The data to be written.
   * @param offset offset into the data array.
   * @param len The length of the data.
   * @throws IOException Thrown if an error occurs. 
   */
  @Override
  public void write(byte[] buf, int offset, int len) throws IOException
  {
    if (closed) throw new IOException("Output stream was already closed.");
    // A negative len is not rejected here and goes on to the writer.
    if ((offset < 0) || ((offset + len) > buf.length)) throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");
    // The header goes out just before the first data, so a stream that is never written to gets it
    // only on close.
    if (!headerWritten)
    {
      writeHeader();
      headerWritten = true;
    }
    writer.write(buf, offset, len);
  }
  
  /**
   * Closes this stream and the underlying sink.
   * @throws IOException Thrown if an error occurs.
   */
  @Override
  public void close() throws IOException
  {
    // A second close is a no-op.
    if (closed) return;
    
    // Writes the header even when no data was written, so an empty stream still gets header and
    // trailer.
    if (!headerWritten)
    {
      writeHeader();
    }
    
    // The writer is finished before the trailer so the trailer follows all of its output.
    writer.close();
    writeTrailer();
    sink.flush();
    
    sink.close();
    closed = true;
  }
  
  /**
   * Flushes any buffered data.
   * @throws IOException Thrown when an I/O error occurs.
   */
  @Override
  public void flush() throws IOException
  {
    if (closed) throw new IOException("Output stream was already closed.");
    writer.finish();
    sink.flush();
  }
  
  /**
   * Writes an int value through the writer.
   */
  protected void writeInt(int value) throws IOException
  {
    writer.writeInt(value);
  }
}
