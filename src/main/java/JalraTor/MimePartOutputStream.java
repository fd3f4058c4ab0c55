/*
 * Captures one MIME part by gathering written bytes in a 64 KiB buffer. Each full buffer, or the
 * remainder at flush or close, is decoded as base64 or quoted-printable when the part's headers
 * ask for it, then written to a primary output. The constructor parses the header text and picks a
 * file name from Content-Disposition, Content-Type or the parent part's headers. It then chooses
 * the primary output: the given stream, a new unique file under fileDir, or an in-memory array. A
 * MimePartHandler is told about the part before any data arrives and can reject it; callers then
 * write and close, and getData holds bytes only in the in-memory case.
 */
package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class MimePartOutputStream
  extends OutputStream
{
  private OutputStream secondaryOutput = null;
  private OutputStream output = null;
  private int bufferPos = 0;
  /**
   * Holding area for written bytes; nothing is decoded or forwarded until it is full or flush or
   * close runs.
   */
  private byte[] buffer = new byte[65536];
  private String contentType = "";
  private String filePath = "";
  private String fileName = "";
  private Base64Decoder base64Codec = null;
  private QuotedPrintableCodec qpCodec = null;
  private byte[] data = new byte[0];
  private boolean rawOutput = false;
  
  public MimePartOutputStream(String fileDir, String headerText, boolean decodeQuotedPrintable, OutputStream secondaryOutput, OutputStream out, MimeHandler handler)
  {
    this(fileDir, headerText, decodeQuotedPrintable, secondaryOutput, out, handler, null);
  }
  
  public MimePartOutputStream(String fileDir, String headerText, boolean decodeQuotedPrintable, OutputStream secondaryOutput, OutputStream out, MimeHandler handler, String parentHeaderText)
  {
    this(fileDir, headerText, decodeQuotedPrintable, secondaryOutput, out, handler, parentHeaderText, 0);
  }
  
  public MimePartOutputStream(String fileDir, String headerText, boolean decodeQuotedPrintable, OutputStream secondaryOutput, OutputStream out, MimeHandler handler, String parentHeaderText, int contentDispositionParsing)
  {
    this.secondaryOutput = secondaryOutput;
    
    Vector headers = new Vector();
    HeaderParser.parseText(headers, headerText);
    String transferEncoding = HeaderUtil.getHeaderValue(headers, "Content-Transfer-Encoding").toLowerCase();
    // Base64 is always decoded, and quoted-printable only when decodeQuotedPrintable is set; any
    // other encoding, or none, passes through as written.
    if (transferEncoding.equals("base64")) {
      this.base64Codec = new Base64Decoder();
    } else if ((decodeQuotedPrintable) && (transferEncoding.equals("quoted-printable"))) {
      this.qpCodec = new QuotedPrintableCodec();
    }
    this.contentType = HeaderUtil.getHeaderValue(headers, "Content-Type");
    
    boolean fileNameModified = false;
    boolean fileNameTruncated = false;
    
    String origFileName = HeaderUtil.getHeaderValue(headers, "Content-Disposition");
    origFileName = extractFilename(origFileName);
    boolean noFileName = StringUtils3.isEmpty(origFileName);
    // contentDispositionParsing picks the fallbacks: 2 tries this part's Content-Type (filename,
    // then name), 1 tries the parent headers below, -1 tries both, and 0, which the shorter
    // constructors pass, tries neither.
    if ((noFileName) && (
      (contentDispositionParsing == 2) || (contentDispositionParsing == -1))) {
      try
      {
        origFileName = HeaderUtil.getHeaderValue(headers, "Content-Type");
        origFileName = extractFilename(origFileName);
        if (StringUtils3.isEmpty(origFileName))
        {
          origFileName = HeaderUtil.getHeaderValue(headers, "Content-Type");
          origFileName = extractHeaderParam(origFileName, "name");
        }
        // If anything in this block throws, this line is skipped, noFileName keeps its true value
        // and the error is dropped.
        noFileName = StringUtils3.isEmpty(origFileName);
      }
      catch (Throwable ignored) {}
    }
    if ((noFileName) && 
      (!StringUtils3.isEmpty(parentHeaderText)) && (
      (contentDispositionParsing == 1) || (contentDispositionParsing == -1))) {
      try
      {
        Vector parent = new Vector();
        HeaderParser.parseText(parent, parentHeaderText);
        origFileName = HeaderUtil.getHeaderValue(parent, "Content-Disposition");
        origFileName = extractFilename(origFileName);
        if (StringUtils3.isEmpty(origFileName))
        {
          origFileName = HeaderUtil.getHeaderValue(parent, "Content-Type");
          origFileName = extractHeaderParam(origFileName, "name");
        }
        noFileName = StringUtils3.isEmpty(origFileName);
      }
      catch (Throwable ignored) {}
    }
    String newFileName = sanitizeFileName(origFileName);
    if (!noFileName) {
      // Set only for a found name; e.g. "C:\in\a?.x12" sanitizes to "a.x12", so the flag is true.
      fileNameModified = !origFileName.equals(newFileName);
    }
    if (fileDir.length() > 0) {
      new File(fileDir).mkdirs();
    }
    String baseName = "";
    String extension;
    // Default extension when no name is found, tested in this order; e.g. "application/EDI-X12"
    // lowercases to contain x12 and gives .x12.
    if (this.contentType.toLowerCase().indexOf("x12") > -1) {
      extension = ".x12";
    } else if (this.contentType.toLowerCase().indexOf("edifact") > -1) {
      extension = ".edifact";
    } else if (this.contentType.toLowerCase().indexOf("xml") > -1) {
      extension = ".xml";
    } else {
      extension = ".edi";
    }
    if ((newFileName != null) && (!newFileName.equals("")))
    {
      int i = 0;
      // Splits at the first dot, so "a.b.edi" gives base a and extension .b.edi; a name without a
      // dot gets no extension at all, replacing the content-type default.
      if ((i = newFileName.indexOf(".")) != -1)
      {
        baseName = FileNameUtil.combine(fileDir, newFileName.substring(0, i));
        extension = newFileName.substring(i);
      }
      else
      {
        baseName = FileNameUtil.combine(fileDir, newFileName);
        extension = "";
      }
    }
    else
    {
      // With no usable name, the file is named after the current time to the millisecond, inside
      // fileDir.
      baseName = FileNameUtil.combine(fileDir, DateTimeValue3.formatNow("yyyy-MM-dd-HH-mm-ss-SSS"));
    }
    this.fileName = newFileName;
    // Certificate exchange parts are kept in memory and not reported to the handler.
    if (this.contentType.toLowerCase().indexOf("application/ediint-cert-exchange+xml") > -1)
    {
      this.fileName = "";
      fileDir = "";
      handler = null;
      out = null;
    }
    // A caller stream wins, then a file when a directory remains, else memory, which is what
    // getData later exposes.
    if (out != null) {
      this.output = out;
    } else if (!fileDir.equals("")) {
      try
      {
        this.filePath = uniqueFilePath(baseName, extension);
        this.output = new FileOutputStream(this.filePath);
        // True when uniqueFilePath had to add a -duplicate-N suffix because the plain path was
        // taken.
        fileNameTruncated = !this.filePath.equals(baseName + extension);
      }
      catch (Exception e)
      {
        throw new ProtocolException(304, ProtocolException.fromException(e));
      }
    } else {
      this.output = new ByteArrayOutputStream();
    }
    try
    {
      // Only MimePartHandler implementations are told; any other handler is ignored here.
      if ((handler != null) && ((handler instanceof MimePartHandler)))
      {
        MimePartHandler partHandler = (MimePartHandler)handler;
        partHandler.handlePart(this.fileName, this.contentType, noFileName, fileNameModified, fileNameTruncated);
      }
    }
    catch (ProtocolException e)
    {
      // A rejection closes the output and removes any file just created, so no empty file is left
      // behind, then rethrows.
      try
      {
        this.output.close();
      }
      catch (IOException noop) {}
      try
      {
        if (!StringUtils3.isEmpty(this.filePath))
        {
          File file = new File(this.filePath);
          if (file.exists()) {
            file.delete();
          }
        }
      }
      catch (Exception noop) {}
      throw e;
    }
  }
  
  public void setRawOutput(boolean val)
  {
    this.rawOutput = val;
  }
  
  @Override
  public void write(int i)
    throws IOException
  {
    // Flushes before storing, so a byte is never written past the end.
    if (this.bufferPos >= this.buffer.length) {
      flushBuffer();
    }
    this.buffer[(this.bufferPos++)] = ((byte)i);
  }
  
  @Override
  public void write(byte[] bytes)
    throws IOException
  {
    write(bytes, 0, bytes.length);
  }
  
  @Override
  public void write(byte[] bytes, int off, int len)
    throws IOException
  {
    int srcPos = off;
    int destLen = 0;
    
    int totalBytesWritten = 0;
    // Copies in pieces that fit the free space; e.g. with bufferPos 65000 and len 1000, 536 bytes
    // fill the buffer, the next pass flushes, and 464 follow. A full buffer waits until the next
    // write or flush.
    while (totalBytesWritten < len)
    {
      if (this.bufferPos >= this.buffer.length) {
        flushBuffer();
      }
      destLen = Math.min(this.buffer.length - this.bufferPos, len - totalBytesWritten);
      System.arraycopy(bytes, srcPos, this.buffer, this.bufferPos, destLen);
      this.bufferPos += destLen;
      totalBytesWritten += destLen;
      srcPos += destLen;
    }
  }
  
  private void flushBuffer()
    throws IOException
  {
    byte[] buf = null;
    int bufLen = 0;
    if (this.base64Codec != null)
    {
      // The decoder returns a new array whose length can differ from bufferPos, so bufLen is taken
      // from it.
      buf = this.base64Codec.decode(this.buffer, 0, this.bufferPos);
      bufLen = buf.length;
    }
    else if (this.qpCodec != null)
    {
      try
      {
        buf = this.qpCodec.decode(this.buffer, 0, this.bufferPos);
      }
      catch (DriverException2 e)
      {
        throw new IOException(e.getMessage(), e);
      }
      bufLen = buf.length;
    }
    else
    {
      buf = this.buffer;
      bufLen = this.bufferPos;
    }
    // The secondary output receives the decoded bytes only when the flag is set, otherwise the bytes as written.
    if (this.secondaryOutput != null) {
      if (this.rawOutput) {
        this.secondaryOutput.write(buf, 0, bufLen);
      } else {
        this.secondaryOutput.write(this.buffer, 0, this.bufferPos);
      }
    }
    this.output.write(buf, 0, bufLen);
    // Reset only after both writes succeed; if one throws, the buffered bytes remain.
    this.bufferPos = 0;
  }
  
  @Override
  public void flush()
    throws IOException
  {
    // Pushes a partly filled buffer through the decoder too, so a flush in mid-stream decodes that
    // partial chunk on its own.
    flushBuffer();
    if (this.secondaryOutput != null) {
      this.secondaryOutput.flush();
    }
    this.output.flush();
  }
  
  @Override
  public void close()
    throws IOException
  {
    // Flush errors are held until the streams are closed, then rethrown so the caller learns the
    // last chunk may be lost.
    Exception flushError = null;
    try
    {
      flush();
    }
    catch (Exception e)
    {
      flushError = e;
    }
    if ((this.output instanceof ByteArrayOutputStream)) {
      // Captured before close; with a file or caller stream, data stays the empty array from the
      // field.
      this.data = ((ByteArrayOutputStream)this.output).toByteArray();
    }
    if (this.secondaryOutput != null) {
      this.secondaryOutput.close();
    }
    this.output.close();
    if ((flushError instanceof IOException)) {
      throw (IOException)flushError;
    }
    if (flushError != null) {
      throw new IOException(flushError.getMessage(), flushError);
    }
  }
  
  public byte[] getData()
  {
    return this.data;
  }
  
  public String getContentType()
  {
    return this.contentType;
  }
  
  public String getFileName()
  {
    return this.fileName;
  }
  
  public String getFilePath()
  {
    return this.filePath;
  }
  
  private String extractFilename(String headerValue)
  {
    return extractHeaderParam(headerValue, "filename");
  }
  
  private String extractHeaderParam(String headerValue, String param)
  {
    // Parameters follow the first semicolon, e.g. "attachment; filename=a.edi"; a value with no
    // semicolon, or one starting with it, is parsed whole.
    int index = headerValue.indexOf(";");
    if (index > 0) {
      headerValue = headerValue.substring(index + 1);
    }
    return HeaderParameter.findValue(HeaderParameter.parseAll(headerValue), param);
  }
  
  private String uniqueFilePath(String fileName, String extension)
    throws IOException
  {
    String filePath = fileName + extension;
    File file = new File(filePath);
    // createNewFile claims the name, so a file made meanwhile by another writer also counts as
    // taken; e.g. inv.edi in use leads to inv-duplicate-1.edi, then -2.
    if ((file.exists()) || (!file.createNewFile())) {
      for (int idx = 1; idx <= Integer.MAX_VALUE; idx++)
      {
        filePath = fileName + "-duplicate-" + idx + extension;
        file = new File(filePath);
        if ((!file.exists()) && (file.createNewFile())) {
          break;
        }
      }
    }
    return filePath;
  }
  
  private String sanitizeFileName(String fileName)
  {
    TextBuffer buf = new TextBuffer();
    buf.setText(fileName);
    String text = fileName == null ? "" : fileName;
    int divIdx = text.lastIndexOf('\\');
    int tempIdx = text.lastIndexOf('/');
    // Takes whichever separator comes last, so "dir/sub\x.edi" and "dir\sub/x.edi" both reduce to
    // x.edi.
    divIdx = divIdx > tempIdx ? divIdx : tempIdx;
    if (divIdx >= 0) {
      buf.substringFrom(divIdx + 1);
    }
    // Strips characters that Windows does not allow in file names.
    buf.replace("?", "");
    buf.replace("<", "");
    buf.replace(">", "");
    buf.replace(":", "");
    buf.replace("*", "");
    buf.replace("|", "");
    buf.replace("\"", "");
    return buf.toText();
  }
}
