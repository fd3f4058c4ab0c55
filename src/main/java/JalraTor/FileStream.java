/*
 * Wraps one input or output for a transfer, counting the bytes passed through read and write and
 * reporting them through the inherited computePercent. setInput fixes fileName, either from the
 * caller or from the opened file's path, and setOutput names the file it creates with that value,
 * so file output needs setInput first. close always closes streams this object opened itself, but
 * closes caller-supplied ones only when told an error occurred.
 */
package JalraTor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

class FileStream extends ProgressPercent {

// Variables
  int pending;
  int streamType;
  String directory = "", source = "", fileName, lastModified;
  OutputStream output = null;
  boolean isFileOutput = false;
  InputStream input = null;
  boolean isFileInput = false;
  long bytesTransferred = 0;
  boolean closed = false;

// Constructors
  FileStream(int streamType) {
    this.fileName = "";
    this.lastModified = "";
    this.pending = 0;
    this.streamType = 0;
    this.streamType = streamType;
  }
  /**
   * A caller's stream takes priority. Otherwise a file is created only when both directory and
   * fileName are non-empty, and if neither case holds, output is left as it was. With overwrite
   * false, an existing file fails with code 613 before anything is opened.
   */
  public void setOutput(String directory, OutputStream output,
    boolean overwrite) throws ProtocolException {
    if (output != null) {
      this.isFileOutput = false;
      this.output = output;
    } else if (directory != null && directory.length() > 0 &&
      fileName != null && fileName.length() > 0) {
      isFileOutput = true;
      if (!directory.endsWith("/"))
	directory += "/";
      if (!overwrite && new File(directory + fileName).exists()) 
	throw new ProtocolException(613, "LocalFile exists and Overwrite is set to False.");
      try {
	this.output = new BufferedOutputStream(
	  new FileOutputStream( directory + fileName));
      }
      catch(IOException e) {
	throw new ProtocolException(e);
      }
    }
  }

  /**
   * Here directory is the path of the file itself, and the stored name is its last path component.
   * The total passed to setTotal is available() at this moment, which for a caller's stream is
   * only an estimate.
   */
  public void setInput(String directory, InputStream input, String fileName) throws IOException {
    if (input != null) {
      isFileInput = false;
      this.input = input;
      if (fileName != null && fileName.length() > 0)
	this.fileName = fileName;
      else
	this.fileName = "unnamedfile";
    } else if (directory != null && directory.length() > 0) {
      isFileInput = true;
      this.input = new BufferedInputStream(new FileInputStream(directory));
      File tempFile = new File(directory);
      this.fileName = tempFile.getName();
      lastModified = DateFormatter.formatDate(new Date(tempFile.lastModified()), "yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'");
    } 
    if (this.input != null)
      this.setTotal(this.input.available());

  }

  /**
   * Bytes are counted even when no output is set.
   */
  public void write(byte[] data) throws IOException {
    if (data!=null && data.length>0) {
      bytesTransferred+=(long)data.length;
      if (output!=null) {
	output.write(data);
      }
    }
  }

  public int read(byte[] data) throws IOException {
    int bytesRead = input.read(data);
    if (bytesRead > 0) {
      bytesTransferred += (long)bytesRead;
    }
    return bytesRead;
  }

  public void close(boolean isError) throws IOException
  {
    if (output!=null&&(isFileOutput||isError))
    {
      output.close();
    }
    if (input!=null&&(isFileInput||isError))
    {
      input.close();
    }
  }
  
  public void closeQuietly(boolean isError)
  {
    try
    {
      close(isError);
    }
    catch (IOException ex)
    {
    }
  }
  
  public int getLength() {
    return computePercent(bytesTransferred);
  }
}
