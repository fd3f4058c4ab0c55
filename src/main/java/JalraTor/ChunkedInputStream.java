package JalraTor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helper class for chunked stream reading
 *
 */
class ChunkedInputStream extends InputStream
{
  
  /**
   * Current state
   */
  private int    state       = 0;

  /**
   * Underlying stream
   */
  private InputStream source      = null;
  
  /**
   * Size of current chunk
   */
  private long   chunkLength = 0;
  
  
  /**
   * Position in current chunk
   */
  private long   chunkPos    = 0;
  
  
  /**
   * End of current stream reached
   */
  private boolean endReached = false;
  
  
  /**
   * Chunk buffer
   */
  private byte[] chunkBuffer = null;

  /**
   * New input stream over source
   * @param src
   */
  public ChunkedInputStream(InputStream src)
  {
    source = src;    
  }
  
    
  /**
   * Read single byte from input
   * @return Readed value
   * @throws IOException
   */
  private int readRawByte() throws IOException
  { 
    // Bytes buffered for the current chunk are served first, and reads go to the source once the
    // buffer is exhausted.
    if(chunkBuffer != null && chunkPos < chunkBuffer.length)
    {
      // chunkPos is not advanced here; only the chunk-data state in read() advances it.
      return (chunkBuffer[(int)chunkPos] & 0xff);
    }
    else
    {
      chunkBuffer = null;
      return source.read();
    }
   
  }
  
  /**
   * Reads byte
   * @throws IOException 
   */
  @Override
  public int read() throws IOException 
  {    
    if(endReached) return -1;
    while(true)
    { 
      switch(state)
      {
        case 0: // readinng header
        {
          String token = "";
          while(true)
          { 
            int b = readRawByte();
            if(b == -1) 
  		      {
              endReached = true;
  		        return -1; // EOF
  		      }
            else if(b == 0x0D)
            {
              b = readRawByte();
              if(b != '\n')
              {
                // a \r not followed by \n is tolerated
              }
              break;
            }
            else if(b != '\n')
            {
              // Characters are accumulated as-is, so a chunk extension after the size stays in the
              // token and reaches the parser.
              token += (char)b;
            }
          }
          
          // A zero length marks the final chunk; any trailer after it is left unread in the
          // source.
          chunkLength = ByteUtil.toLong(token);
          if(chunkLength == 0)
          {
            endReached = true;
            chunkBuffer = null;            
            return -1;
          }
          if(chunkLength < 0)
          {
            throw new IOException("Invalid chunk length: " + token);
          }
          chunkPos = 0;
          //Initialize chunk buffer sized to the data already available; the rest is read from source
          int bufferSize = (int)Math.min(chunkLength, (long)Math.max(source.available(), 0));
          chunkBuffer = new byte[bufferSize];
          // Adjust buffer
          int fact = bufferSize == 0 ? 0 : source.read(chunkBuffer);
          if(fact <= 0)
            chunkBuffer = null;
          else if (fact != chunkBuffer.length)
            chunkBuffer = ByteUtil.copyOfRange(chunkBuffer, 0, fact);
          state = 1;
        }
        break;
        
        case 1: // readinng chunk
        {
          if(chunkPos>= chunkLength)
          {
            chunkBuffer = null;
            // These two reads consume the CRLF that follows each chunk's data without checking
            // their values.
            readRawByte();
            readRawByte();
            state = 0;
            continue;
          }
          else
          {
            int b = readRawByte();
            if(b < 0)
            {
              endReached = true;
              return b;
            }
            else
            {
              chunkPos++;
  		        return b;
            }
          }
        }
        
        default:
          return -1;
      }//switch(state)
    }//while(true)
    
  }
  
  /**
   * Closes chunked stream. 
   * <br><b>Note:</b> this will close underlying stream
   * @throws IOException
   */
  @Override
  public void close() throws IOException
  {    
    chunkBuffer = null;
    source.close();
  }
  
  /**
   * Gets number of bytes available to read from this stream
   * @throws IOException
   */
  @Override
  public int available() throws IOException
  { 
    // The count of the underlying stream can include chunk headers and bytes that lie beyond the
    // current chunk.
    if(endReached) return 0;
    return source.available();    
  }


}
