/*
 * Holds the state of one upload or download: remote name, in-memory bytes, offsets, counters and
 * at most one input and one output stream. Downloads get a stream from openLocalFile, which opens
 * the local file for writing, or from setOutputStream with a caller's stream; uploads get one from
 * openUploadStream or setInputStream. Attaching a stream sets ready to false, and close flushes
 * and, when closeStreams is set, closes the streams before setting ready back to true. bytesRead
 * and bytesWritten only grow through their add methods.
 */
package JalraTor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//represents a file being uploaded or downloaded
class FileTransfer
{
  private byte[] data;
  private long startByte;
  private long position;
  private long length;
  private long bytesRead;
  private long bytesWritten;
  private long totalLength;
  private long chunkSize;
  private long bufferSize;
  /**
   * True while no stream is attached; false from the opening or setting of a stream until close.
   */
  private boolean ready;
  private OutputStream outputStream;
  private InputStream inputStream;
  /**
   * Whether close also closes the streams; true for a local file opened here, and chosen by the
   * caller in setOutputStream and setInputStream.
   */
  private boolean closeStreams;
  private DateTimeValue3 listener;
  private String remoteName;
  private String localFile;
  
  public BoundedIntQueue metadata;
  public long startOffset;

  public void setData(byte[] d)
  {
    data = d;
  }

  public byte[] getData()
  {
    return data;
  }

  public long getStartByte()
  {
    return startByte;
  }

  public void setStartByte(long start)
  {
    startByte = start;
  }

  public long getPosition()
  {
    return position;
  }

  public void setPosition(long p)
  {
    position = p;
  }

  public long getLength()
  {
    return length;
  }

  public void setLength(long l)
  {
    length = l;
  }

  public long getChunkSize()
  {
    return chunkSize;
  }

  public void setChunkSize(long c)
  {
    chunkSize = c;
  }

  public long getBufferSize()
  {
    return bufferSize;
  }

  public void setBufferSize(long b)
  {
    bufferSize = b;
  }

  public long getTotalLength()
  {
    return totalLength;
  }

  public void setTotalLength(long l)
  {
    totalLength = l;
  }

  public OutputStream getOutputStream()
  {
    return outputStream;
  }
  
  public InputStream getInputStream()
  {
    return inputStream;
  }

  public boolean isReady()
  {
    return ready;
  }

  public DateTimeValue3 getListener()
  {
    return listener;
  }

  public void setListener(DateTimeValue3 l)
  {
    listener = l;
  }
  
  public long getBytesRead()
  {
    return bytesRead;
  }

  /**
   * Adds to the running total; nothing shown resets it after the constructor.
   */
  public void addBytesRead(long b)
  {
    bytesRead += b;
  }

  public long getBytesWritten()
  {
    return bytesWritten;
  }

  public void addBytesWritten(long b)
  {
    bytesWritten += b;
  }
  
  public void setRemoteName(String n)
  {
    remoteName = n;
  }

  public String getRemoteName()
  {
    return remoteName;
  }
  
  public void setLocalFile(String l)
  {
    localFile = l;
  }

  public String getLocalFile()
  {
    return localFile;
  }
  
  FileTransfer(String name, byte[] bytes)
  {
    startByte = 0;
    totalLength = 0;
    bytesRead = 0;
    bytesWritten = 0;
    position = 0;
    length = 0;
    chunkSize = 0;
    bufferSize = 0;
    outputStream = null;
    inputStream = null;
    listener = null;
    ready = true;
    closeStreams = true;
    localFile = "";
    remoteName = name;
    data = bytes;
    metadata = new BoundedIntQueue();
    startOffset = 0l;
  }

  public void close()
  {
    // Flushed even when the stream is not closed, so a caller-owned stream still gets the buffered
    // bytes.
    if (outputStream != null)
    {
      try {
        outputStream.flush();
      } catch (IOException ignore) {}
      if (closeStreams)
      {
        try {
          outputStream.close();
        } catch (IOException ignore) {}
      }
      // Nulled in either case, so a second close finds no stream; IOExceptions from flush and
      // close are ignored.
      outputStream = null;
    }
    if (inputStream != null)
    {
      if (closeStreams)
      {
        try {
          inputStream.close();
        } catch (IOException ignore) {}
      }
      inputStream = null;
    }    
    ready = true;
  }

  public void openLocalFile(String filename, boolean overWrite) throws ProtocolException
  {
    // An empty filename opens nothing and leaves outputStream as it was, but still records the
    // name and sets ready to false.
    if (filename.length() > 0)
    {
      File f = new File(filename);
      // Overwrite false with an existing file and startByte 0 fails with 1108; startByte above 0
      // with no file fails with 1107, since there is nothing to resume.
      if (!overWrite && f.exists() && startByte == 0l)
      {
        throw new ProtocolException(1108, "Cannot download file: LocalFile exists and Overwrite is set to false.");
      }
      else if (startByte > 0l && !f.exists())
      {
        throw new ProtocolException(1107, "Cannot download file: LocalFile does not exist and StartByte > 0");
      }
      // Overwrite true with startByte 0 truncates the file; overWrite false, or startByte 100,
      // appends.
      try
      {
        // append unless overwriting from the start
        outputStream = new FileOutputStream(filename, !overWrite || startByte > 0l);
      }
      catch (IOException ex)
      {
        String msg = "Cannot create file: " + ProtocolException.describe(ex);
        throw new ProtocolException(306, msg);
      }
    }
    localFile = filename;
    closeStreams = true;
    ready = false;
  }

  /**
   * totalLength must have at least one element; element 0 receives the file size before the stream
   * is opened.
   */
  public static InputStream openUploadStream(String filename, long[] totalLength, long startPos) throws ProtocolException
  {
    InputStream in = null;

    if (filename.length() == 0)
    {
      throw new ProtocolException(1107, "You must set LocalFile or UploadStream before attempting to upload.");
    }
    File file = new File(filename);
    if (!file.exists())
    {
      throw new ProtocolException(1107, "Cannot upload file: LocalFile does not exist.");
    }
    // the file size is returned through the array
    totalLength[0] = file.length();
    try
    {
      in = new FileInputStream(filename);
    }
    catch (IOException ex)
    {
      String msg = "Cannot open LocalFile: " + ProtocolException.describe(ex);
      throw new ProtocolException(303, msg);
    }

    // The stream is positioned past startPos bytes; a startPos of 0 or less reads from the start.
    if (startPos > 0)
    {
      try
      {
        in.skip(startPos);
      }
      catch (IOException ex)
      {
        String msg = "Cannot seek into LocalFile: " + ProtocolException.describe(ex);
        throw new ProtocolException(303, msg);
      }
    }
    return in;
  }

  /**
   * The stream is closed by close only when seperateFile is true.
   */
  public void setOutputStream(OutputStream ostream, boolean seperateFile)
  {
    ready = false;
    outputStream = ostream;
    closeStreams = seperateFile;
  }
  
  public void setInputStream(String filename, InputStream in, boolean seperateFile)
  {
    localFile = filename;
    ready = false;    
    inputStream = in;
    closeStreams = seperateFile;
    // Position is reset to 0 for a new input stream; setOutputStream leaves it unchanged.
    position = 0l;
  }
}
