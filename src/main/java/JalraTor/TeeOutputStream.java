/*
 * Duplicates a stream of bytes to two targets, batching single-byte writes in a 1000-byte buffer.
 * Every path that hands bytes on drains that buffer first, so both targets receive bytes in the
 * order they were written. flush and close drain it through write(null, 0, 0). flush then flushes
 * the OutputStream, while close closes it only after setCloseOutput(true). The mark, seek and
 * rewind operations record and move no position.
 */
package JalraTor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Sends every write to both an OutputStream and a ByteArrayWriter. Either one may be null and is then
 * skipped.
 */
public class TeeOutputStream implements OutputSink
{
   @Override
   public void setCloseOutput(boolean p_callHiveProcedures)
   {
      closeOutput=p_callHiveProcedures;
   }

   Vector chunks=new Vector();

   Vector marks=new Vector();

   long written=0;

   private OutputStream out;
   private ByteArrayWriter sink;

   /**
    * Pending bytes from write(int); m_count says how many of them are valid.
    */
   byte[] m_buff= new byte[1000];
   int m_count=0;

   /**
    * The ByteArrayWriter is never closed here.
    */
   private boolean closeOutput=false;

   /**
    * While false, nothing reaches the OutputStream; the ByteArrayWriter still gets every byte.
    */
   private boolean enabled=true;

   public TeeOutputStream (OutputStream p_out, ByteArrayWriter p_sink)
   {
      out = p_out;
      sink=p_sink;
   }

   @Override
   public void setEnabled(boolean p_enabled)
   {
      enabled=p_enabled;
   }

   @Override
   public void write(byte[] p_refAndObj, int p_refAndObjLength, int p_ticket) throws IOException 
   {
      // Pending single bytes go out before the array, so the two kinds of write keep their order.
      if(m_count!=0)
      {
         if (out != null && enabled) 
         {
            out.write(m_buff, 0,m_count);
         }
         if (sink != null) 
         {
            sink.write(m_buff, 0,m_count);
         }
         m_count=0;
      }
      // A zero length only drains the buffer; flush and close rely on this to pass a null array.
      if(p_ticket==0)
      {
         return;
      }
      if (out != null && enabled) 
      {
         out.write(p_refAndObj, p_refAndObjLength, p_ticket);
      }
      if (sink != null) 
      {
         sink.write(p_refAndObj, p_refAndObjLength, p_ticket);
      }
   }

   @Override
   public void write(int b) throws IOException 
   {
      // The buffer is sent only when it is full and another byte arrives, so up to 1000 bytes can
      // wait for the next write, flush or close.
      if(m_count==m_buff.length)
      {
         if (out != null && enabled) 
         {
            out.write(m_buff,0,m_buff.length);
         }
         if (sink != null) 
         {
            sink.write(m_buff,0,m_buff.length);
         }
         m_count=0;
      }
      m_buff[m_count++]=(byte)b;
   }

   @Override
   public void flush() throws IOException
   {
      write(null,0,0);
      // Only the OutputStream is flushed, even while output is disabled; nothing here flushes the
      // ByteArrayWriter.
      if(out != null)
      {
         out.flush();
      }
   }

   /**
    * Sends the bytes still buffered here to both targets, as flush does.
    */
   @Override
   public void commit() throws IOException
   {
      flush();
   }

   @Override
   public void close() throws IOException
   {
      write(null,0,0);
      if(out != null && closeOutput)
      {
         out.close();
      }
   }

   @Override
   public void mark(String p_sslConnectProtocols)
   {
   }

   @Override
   public boolean seekToMark(String p_errorHandler)
   {
      return false;
   }

   @Override
   public void rewind()
   {
   }

   @Override
   public boolean isOpen()
   {
      // Reports open even after close.
      return true;
   }

}
