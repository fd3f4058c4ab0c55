/*
 * Encodes characters into bytes with a chosen charset and passes the bytes to a sink. Each write
 * copies characters into a 2048-char buffer in chunks and encodes them into a byte buffer of the
 * given size, 4096 by default. Each filled byte buffer goes to the sink, and the char buffer is
 * compacted, so characters the encoder could not yet use, such as a lone high surrogate at the end
 * of a chunk, wait for the next call. finish marks the end of input, flushes the encoder and then
 * resets the writer for reuse.
 */
package JalraTor;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * A class able to receive CharSequences and Strings to be written out as encoded
 * byte sequences.
 */
public class EncodingWriter
{
  private ByteSink5 sink;
  private CharsetEncoder encoder;
  private ByteBuffer byteBuffer;
  private CharBuffer charBuffer;
  private CharBuffer emptyChars;

  public EncodingWriter(String charsetName, ByteSink5 sink)
  {
    this(4096, charsetName, sink);
  }

  public EncodingWriter(int bufSize, ByteSink5 sink)
  {
    this(bufSize, "utf-8", sink);
  }

  public EncodingWriter(int bufSize, String charsetName, ByteSink5 sink)
  {
    this(bufSize, Charset.forName(charsetName), sink);
  }
  
  public EncodingWriter(int bufSize, Charset charset, ByteSink5 sink)
  {
    byteBuffer = ByteBuffer.allocate(bufSize);
    encoder = charset.newEncoder();
    // Malformed and unmappable characters are replaced by the charset's replacement bytes rather
    // than reported as errors.
    encoder.onMalformedInput(CodingErrorAction.REPLACE);
    encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
    encoder.reset();
    charBuffer = CharBuffer.allocate(2048);
    emptyChars = CharBuffer.allocate(0);
    this.sink = sink;
  }
  
  public void write(String s) throws Exception
  {
    int j = 0;
    
    while (j < s.length())
    {
      // Limited by the free room in the char buffer, which is smaller while characters from the
      // previous chunk remain.
      int writeCount = Math.min(s.length() - j, charBuffer.remaining());
      
      // The String form of put takes start and end indexes, unlike the char-array form below,
      // which takes a length.
      charBuffer.put(s, j, j + writeCount);
      j += writeCount;
      charBuffer.flip();
      
      encodeChunk(charBuffer, false);
      charBuffer.compact(); // keep what's left for next time
    }
  }
  
  public void write(char data[], int offset, int length) throws Exception
  {
    int j = 0;
    
    while (j < length)
    {
      int writeCount = Math.min(length - j, charBuffer.remaining());
      
      // The put call receives writeCount as its third argument.
      charBuffer.put(data, offset + j, writeCount);
      j += writeCount;
      charBuffer.flip();
      
      encodeChunk(charBuffer, false);
      charBuffer.compact(); // keep what's left for next time
    }
  }
  
  public void write(StringBuilder buf) throws Exception
  {
    int j = 0;
    
    while (j < buf.length())
    {
      int writeCount = Math.min(buf.length() - j, charBuffer.remaining());
      
      // append takes start and end indexes into the builder, not a length.
      charBuffer.append(buf, j, j + writeCount);
      j += writeCount;
      charBuffer.flip();
      
      encodeChunk(charBuffer, false);
      charBuffer.compact(); // keep what's left for next time
    }
  }
  
  public void finish() throws Exception
  {
    byteBuffer.clear();
    // Encodes an empty buffer with endOfInput set, so the encoder knows no more input follows
    // before it is flushed.
    encodeChunk(emptyChars, true);
    
    // flush may write final bytes into byteBuffer; drainOutput below sends them to the sink.
    CoderResult res = encoder.flush(byteBuffer);
    
    if (res.isError())
    {
      res.throwException();
    }
    
    drainOutput();
    reset();
  }
  
  public void reset()
  {
    encoder.reset();
    charBuffer.clear();
    byteBuffer.clear();
  }

  public void finishAndReset() throws Exception
  {
    finish();
    encoder.reset();
  }
  
  private void encodeChunk(CharBuffer input, boolean endOfInput) throws Exception
  {
    CoderResult res;
    
    // An overflow result means byteBuffer filled up. Each pass empties it into the sink so the
    // encoder can go on, and the loop stops on underflow, once all the input it can use is
    // consumed.
    do 
    {
      byteBuffer.clear();
      res = encoder.encode(input, byteBuffer, endOfInput);
      
      if (res.isError())
      {
        res.throwException();
      }
      
      drainOutput();
    }
    while (!res.isUnderflow());
  }
  
  private void drainOutput() throws Exception
  {
    byteBuffer.flip();
    
    if (sink != null && byteBuffer.remaining() > 0)
    {
      // Reads the backing array directly, which ByteBuffer.allocate provides. After flip the
      // position is 0, so the bytes run from arrayOffset for remaining bytes. With a null sink the
      // bytes are dropped.
      sink.writeBytes(byteBuffer.array(), byteBuffer.arrayOffset(), byteBuffer.remaining());
    }

    byteBuffer.clear();
  }
}
