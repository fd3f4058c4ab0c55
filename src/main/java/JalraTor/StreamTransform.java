package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
* Take a stream as an input parameter and format it.
* The formatter can override any of these methods in order to perform
* any filtering or formatting of the input stream.
*/
class StreamTransform
  {
  private HeaderUtil owner = null;
  
  public StreamTransform(HeaderUtil owner)
    {
    this.owner = owner;
    }
  
  protected void init()
    {
    }
  
  protected void release() throws ProtocolException
    {
    }
  
  public void startStream(InputStream is, OutputStream os, Vector stack, Vector curParam) throws ProtocolException
    {
    }
  
  public void endStream(InputStream is, OutputStream os, Vector stack, Vector curParam) throws ProtocolException
    {
    }
  
  public void flushStream(InputStream is, OutputStream os, Vector stack, Vector curParam) throws ProtocolException
    {
    }

  public void preprocess(InputStream is, OutputStream os, Vector stack, Vector curParam)
    {
    }
  
  public void postprocess(InputStream is, OutputStream os, Vector stack, Vector curParam)
    {
    }
  
  
  /**
   * Runs preprocess into an in-memory buffer, then feeds those bytes to postprocess, so the whole
   * intermediate output is held in memory.
   */
  public void filter(InputStream is, OutputStream os, Vector stack, Vector curParam)
    {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // The fresh vector becomes the stack for postprocess, so whatever preprocess puts in curParam
    // does not reach postprocess.
    Vector v = new Vector();
    preprocess(is, bos, stack, v);
    postprocess(new ByteArrayInputStream(bos.toByteArray()), os, v, curParam);
    }
  
  }
