/*
 * MimePart subclass for one binary parameter. The string constructors set a file name, an optional
 * content type and header text, and the other methods forward to MimePart under different names.
 */
package JalraTor;

import java.io.InputStream;
import java.io.OutputStream;

public class BinaryParameter extends MimePart {
   public BinaryParameter(boolean z, MimeEncoder kp) {
      super(z, kp);
   }

   public BinaryParameter() {
      this("", "", "");
   }

   public BinaryParameter(String fileName) {
      this(fileName, "", "");
   }

   public BinaryParameter(String fileName, String contentType) {
      this(fileName, contentType, "");
   }

   public BinaryParameter(String fileName, String contentType, String headers) {
      this.setFileName(fileName);
      // An empty content type keeps MimePart's own value; the header text is parsed even when it
      // is empty.
      if(contentType.length() > 0) {
         this.setContentType(contentType);
      }

      this.parseHeaders(headers);
   }

   public byte[] getBytes2() {
      return this.getContent();
   }

   public InputStream getInputStream2() {
      return this.getInputStream();
   }

   public OutputStream getOutputStream2() {
      return this.getOutputStream();
   }

   public void setBytes(byte[] bytes) {
      this.setData(bytes);
   }

   public void setInputStream2(InputStream stream) {
      this.setInputStreamAndType(stream);
   }

   /**
    * The stream is handed to writeTo, not stored.
    */
   public void setOutputStream(OutputStream stream) {
      this.writeTo(stream);
   }
}
