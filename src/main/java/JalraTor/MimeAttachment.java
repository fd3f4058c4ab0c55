/*
 * Represents one MIME attachment part for the OASIS SOAP-with-attachments security profile: it
 * holds the header values and the content, and it signs, encrypts, decrypts and serializes the
 * part. Content moves through three in-memory encoder streams. contentStream holds the decoded
 * bytes, taken from a file, an external source stream or appended writes. processedStream holds
 * encrypted or canonicalized output. encodedStream holds the transfer-encoded body. To serialize,
 * the code builds a cached header block, then fills encodedStream once: from processedStream if
 * that has data, otherwise from contentStream, using base64 for encoding mode 2 and a raw copy
 * otherwise. Decoding and decryption run the other way and replace contentStream.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MimeAttachment extends ElementBase
{
  /**
   * CR LF ends a header line; two of them in a row mark the blank line between a part's headers
   * and its body.
   */
  private static final byte[] CRLF = { 13, 10 };
  private static final byte[] HEADER_DELIMITER = { 13, 10, 13, 10 };

  private TextBuffer description = new TextBuffer();
  
  private TextBuffer disposition = new TextBuffer();
  
  private TextBuffer contentId = new TextBuffer();
  
  private TextBuffer location = new TextBuffer();
  
  private TextBuffer contentType = new TextBuffer();
  
  private TextBuffer name = new TextBuffer();
  
  private TextBuffer filename = new TextBuffer();
  
  private TextBuffer contentTransferEncoding = new TextBuffer();
  
  /**
   * -1 means not yet set. In the encoding and decoding switches, 2 selects base64 and every other
   * value, -1 included, selects binary.
   */
  private int encodingMode = -1;
  
  private TextBuffer digestAlgorithm = new TextBuffer();
  
  private TextBuffer transform = new TextBuffer();
  
  private TextBuffer profile = new TextBuffer();
  
  private boolean wrapped = false;
  
  private TextBuffer charset = new TextBuffer();
  
  /**
   * Decoded content of the part; created on first use by getContentStream, or by open.
   */
  private MimeEncoder2 contentStream = null;
  
  /**
   * Holds encrypted output, or canonicalized XML when signing into a separate stream; flushEncoded
   * prefers it over contentStream whenever it is non-empty.
   */
  private MimeEncoder2 processedStream = null;
  
  /**
   * Transfer-encoded body as it is written out; filled once and then reused until truncated.
   */
  private MimeEncoder2 encodedStream = null;
  
  /**
   * Optional external input; it is copied into contentStream on demand, and only while
   * contentStream is empty.
   */
  private InputStream sourceStream = null;
  
  /**
   * When false, closeSource leaves the external stream open for whoever supplied it.
   */
  private boolean closeSource = true;
  
  private OutputStream output = null;
  
  private boolean lazy = false;
  
  private boolean valid = true;
  
  private boolean chunked = false;
  
  private TextBuffer filePath = new TextBuffer();
  
  /**
   * Cached header block, including the Content-Transfer-Encoding line and the blank line. When
   * empty it is rebuilt, and only setContentType empties it.
   */
  private TextBuffer encodedContent = new TextBuffer();
  
  /**
   * Byte offset for read(): positions below the header length index the header block, and later
   * ones read from readStream.
   */
  private long readPosition = 0;
  
  private InputStream readStream = null;
  
  private TextBuffer mimeType = new TextBuffer();
  
  /**
   * Makes open run only once; a second call does nothing.
   */
  private boolean initialized=false;
  
  private boolean quoteNames = true;
  
  /**
   * Defaults: content-signature transform, content-only profile and the sha256 digest.
   */
  public MimeAttachment()
  { 
    setTransformType(0);
    profile.setValue("http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Content-Only");
    digestAlgorithm.setValue("sha256");
    
  }
  
  public MimeAttachment(String file)
  {
    this();
    filePath.setValue(file);    
  }
  
  public MimeAttachment(String file, String contentType)
  {
    this(file);
    setContentType(contentType);
  }
  
  public MimeAttachment(String file, String contentType, String mimeType)
  {
    this(file, contentType);
    this.mimeType.setValue(mimeType);
  }
  
  /**
   * Later charset arguments are ignored. A non-empty file path backs the content with that file;
   * otherwise an empty in-memory stream in the given charset is used.
   */
  public void open(String charset)throws IOException
  {
   if(initialized)return;
    
   initialized=true;
    
   this.charset.setValue(charset);
   
   if(filePath.length()>0)
   {
    contentStream=new MimeEncoder2(filePath.toString());  
    contentStream.setCharset(this.charset.getValue());
   }
   else
   {
     contentStream=new MimeEncoder2(this.charset.getValue(),"");
   }
  }
  
  public OutputStream getOutputStream()
  {
    return output;
  }
  
  public void setOutputStream(OutputStream output)
  {
    this.output=output;
  }
  
  public void setQuoteNames(boolean b) 
  {
    quoteNames=b;
  }
  
  public void appendDescription(TextBuffer buffer)
  {
    buffer.assign(this.description);
  }

  public void appendDisposition(TextBuffer buffer)
  {
    buffer.assign(this.disposition);
  }
  
  public String getDisposition()
  {
    return this.disposition.getValue();
  }
  
  public void setDisposition(String disposition)
  {
    this.disposition.setValue(disposition);
  }
  
  public void appendLocation(TextBuffer buffer) 
  {
    buffer.assign(this.location);
  }
  
  public String getLocation()
  {
    return this.location.getValue();
  }
  
  public void setLocation(String location)
  {
    this.location.setValue(location);
  }

  public void appendContentId(TextBuffer buffer) 
  {
    buffer.assign(this.contentId);
  }
  
  public String getContentId()
  {
    return this.contentId.getValue();
  }

  public void setContentId(String contentId)
  {
    this.contentId.setValue(contentId);
  }


  public void appendContentType(TextBuffer buffer) 
  {
    buffer.assign(this.contentType);
  }
  
  public String getContentType() 
  {
    return this.contentType.getValue();
  }
  
  public void setContentType(String contentType)
  {
    this.contentType.setValue(contentType);
    // Emptying the cached header block makes the next build include the new Content-Type.
    encodedContent.clear();
  }
  
  public void setFilePath(String s) 
  {
    filePath.setValue(s);
  }
  
  
  public String getFilePath()
  {
    return filePath.getValue();
  }
  
  /**
   * Copies the external source if one is set, consuming it without storing it; otherwise copies
   * the content stream. I/O failures are rethrown as ProtocolException.
   */
  public void writeContent(ByteQueue outputStream)
  {
    if(sourceStream!=null)
    try{
      WsseXmlUtil.copy(sourceStream, outputStream);
    }
    catch(IOException ioe)
    {
      throw new ProtocolException(ioe);
    }
    else
    try{
      getContentStream().copyTo(outputStream);     
    }
    catch(IOException ioe)
    {
      throw new ProtocolException(ioe);
    }
 
  }
  
  public byte[] toByteArray()
  {
    ByteQueue queue=new ByteQueue();
   
    writeContent(queue);
    
    return queue.toByteArray();
  }
  
  public void writeBytes(byte[] b)
  {
    writeBytes(b, 0, b.length);
  }
  
  /**
   * Appends decoded content and creates the content stream on first use.
   */
  public void writeBytes(byte[] b, int off, int len)
  {
    try{
        getContentStream().append(b,off,len);    
       }
       catch(IOException ioe)
       {
         throw new ProtocolException(ioe);
       }
  }
  
  public void setMimeType(String mimeType)
  {
    this.mimeType.setValue(mimeType);
  }
  
  public String getMimeType()
  {
    return this.mimeType.getValue();
  }
  
  /**
   * Writes already-encoded bytes straight into the encoded stream. getEncodedStream(true) fills
   * the stream only when it is empty, so these raw bytes are later written out as they are, not
   * encoded again.
   */
  public void writeRaw(byte[] b, int off, int len) throws IOException
  {
    getEncodedStream(false).getOutputStream().write(b, off, len);
  }
  
  /**
   * An empty argument matches any attachment. Otherwise each id is wrapped in angle brackets
   * unless it already starts with "<", and the two are compared ignoring case. Example: stored
   * "part1" and argument "<PART1>" compare as "<part1>" and "<PART1>" and match.
   */
  public boolean matchesContentId(String contentId)
  {
   if(StringUtils3.isEmpty(contentId))return true;
   
   String cid=this.contentId.getValue();
   
   if(!cid.startsWith("<"))
    cid="<"+cid+">";
   
   if(!contentId.startsWith("<"))
    contentId="<"+contentId+">";
   
   return cid.equalsIgnoreCase(contentId);
    
  }
  
  /**
   * Writes the headers in a fixed order (description, disposition, id, location, type), each only
   * when non-empty and each ended by CRLF. No blank line is added; callers add it.
   */
  public void appendHeaders(TextBuffer buffer)
  {
    {
      TextBuffer tb=new TextBuffer();
      
      appendDescription(tb);
      
      tb.setValue(HeaderParser.unfold(tb.getValue()));
      
      if(tb.length()>0)
      {
        buffer.append("Content-Description: ");
        buffer.append(tb.toBytes());
        buffer.append(CRLF);
      }
    }
    
    {
      TextBuffer tb=new TextBuffer();
      
      appendDisposition(tb);
      
      if(tb.length()>0)
      {
        buffer.append("Content-Disposition: ");
        buffer.append(tb.toBytes());
        buffer.append(CRLF);
      }
    }
    
    {
      TextBuffer tb=new TextBuffer();
      
      appendContentId(tb);
      
      if(tb.length()>0)
      {
        // The id is bracketed only when it neither starts with "<" nor ends with ">": "abc"
        // becomes "<abc>", while "<abc" is left as it is.
        if( !(tb.startsWith("<") || tb.endsWith(">")))
        {
          TextBuffer tb2 = new TextBuffer();
          tb2.append("<");
          tb2.append(tb.getValue());
          tb2.append(">");
          tb.assign(tb2);
        }

        buffer.append("Content-ID: ");
        buffer.append(tb.toBytes());
        buffer.append(CRLF);
      }
    }
    
    {
      TextBuffer tb=new TextBuffer();
      
      appendLocation(tb);
      
      if(tb.length()>0)
      {
        tb.setValue(HeaderParser.unfold(tb.getValue()));
        
        buffer.append("Content-Location: ");
        buffer.append(tb.toBytes());
        buffer.append(CRLF);
      }
    }
    
    {
      TextBuffer tb=new TextBuffer();
     
      appendContentType(tb);
      
      if(tb.length()>0)
      {
        buffer.append("Content-Type: ");
        buffer.append(tb.toBytes());
        buffer.append(CRLF);
      }
    }
    
  }
  
  //getter setter
  public boolean isWrapped(){return wrapped;}
  public void setWrapped(boolean wrapped){this.wrapped=wrapped;} 
  
  public void setDigestAlgorithm(String digestAlgorithm){this.digestAlgorithm.setValue(digestAlgorithm);}
  
  public void setTransform(String transform)
  {
    this.transform.setValue(transform);
  }
  
  public String getTransform(){return transform.getValue();}
  
  // 0 = content-only transform, 1 = complete transform
  public int getTransformType()
  { 
    if(transform.equals("http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Content-Signature-Transform"))
    {
      return 0;
    }
    else
    if(transform.equals("http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Complete-Signature-Transform"))
    {
      return 1;
    }
    else
    {
      // An unrecognized transform URI is also reported as the content transform.
      return 0;
    }
     
  }
  
  /**
   * Any value other than 1 selects the content-signature transform.
   */
  public void setTransformType(int transformType)
  {
    switch(transformType)
    {
      case 0:
      { 
        this.transform.setValue("http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Content-Signature-Transform");
        break;
      }
      case 1:
      {
        this.transform.setValue("http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Complete-Signature-Transform");
        break;
      }
      default:
      {
        this.transform.setValue("http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Content-Signature-Transform");
      }
    }
    
  }
  
  public void setProfile(String profile){this.profile.setValue(profile);}
  
  //helpers
  
  public InputStream processContent(boolean flush, 
                                   MimeEncoder2 processedStream, 
                                   ByteQueue contentCache, 
                                   boolean teoat) throws IOException
  {
    // Returns a stream over the content to be digested. When flush is set and the content stream
    // is empty, the external source is loaded first. For XML types the raw bytes are copied into
    // contentCache and canonicalized with exclusive C14N. If teoat is true the result goes into
    // processedStream and contentStream is left untouched; otherwise the result is written back
    // over contentStream. Other types return the content stream unchanged.
    InputStream is=null;
    
    MimeEncoder2 ms=getContentStream();
    
    if(flush && (getSourceStream()!=null) && contentStream.isEmpty())
    {
      copySourceToStream();
    }
    
    is=ms.getInputStream();
    
    ms.rewind();
    
    if(isXmlType(contentType.getValue()))
    {
      // copy and canonicalize
      WsseXmlUtil.copy(is,contentCache);
      
      String s=contentCache.getString();
      
      s=WsseXmlUtil.canonicalize(s, "", "http://www.w3.org/2001/10/xml-exc-c14n#", "");
     
      
      if(teoat)
      {
       ms.rewind();
       processedStream.append(StringUtils3.getBytes(s));
       processedStream.rewind();
       is=processedStream.getInputStream();
      }
      else
      {
       ms.truncate();
       ms.append(StringUtils3.getBytes(s));
       ms.rewind();
       is=ms.getInputStream();
      } 
      
    }
    else if(contentType.equals("text/plain"))    
    {
    }
    
    return is;    
    
  }
  
  /**
   * Computes the content digest into signature. This method's teoat is passed as processContent's
   * flush, and its cache flag as processContent's teoat. A second digest, over the raw XML before
   * canonicalization, is made only when contentCache received bytes, which happens only for XML
   * types; it is stored in hash when hash is non-null. Returns false if a digest cannot be created
   * or updated.
   */
  public boolean signContent(TextBuffer signature, boolean teoat, TextBuffer hash, boolean cache) throws IOException
  {
    // Building the header block here also sets the disposition from name and filename before any
    // headers are hashed.
    if(teoat)
    buildEncodedContent();
    
    MimeEncoder2 dataStream = null;
    
    dataStream=new MimeEncoder2(charset.getValue(),"");
    
    ByteQueue contentCache=new ByteQueue();
    
    InputStream is= processContent(teoat, dataStream, contentCache, cache);
    
    ByteTransform  bt=null;
    
    ByteTransform  bt2=null;
    
     
    try{
      
      bt=CryptoUtils.createDigest(digestAlgorithm.getValue());
        
       if(contentCache.size()>0)
       {
         bt2=CryptoUtils.createDigest(digestAlgorithm.getValue());
       }
       
      // With the complete transform, the MIME headers and a closing CRLF are hashed before the
      // content, in both digests.
      if(transform.equals("http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Complete-Signature-Transform"))
      {
        TextBuffer tb=new TextBuffer();
        
        appendHeaders(tb);
        
        bt.update(tb.toBytes());
        bt.update(SettingsBase.CRLF);
        
        if(bt2!=null)
        {
          bt2.update(tb.toBytes());
          bt2.update(SettingsBase.CRLF);
        }
      }
      
    }
    catch(CryptoException ce)
    {
      return false;
    }
    
    
    try{
      bt.update(is);
      if(bt2!=null)
      bt2.update(contentCache.toByteArray());      
    }
    catch(Exception ce)
    {
      return false;
    }
    
    signature.setValue(CryptoUtils.getDigestValue(bt));
    
    if(bt2!=null && hash!=null)
    {
      hash.setValue(CryptoUtils.getDigestValue(bt2));
    }
    
    return true;
    
  }
  
  /**
   * Copies header fields from a parsed part. Content-Location and Content-Description are found by
   * exact, case-sensitive name, and a later duplicate overwrites an earlier one.
   */
  public void populateFrom(MimePart p)
  {
    contentType.setValue(p.getContentType());
    
    contentId.setValue(p.getContentId());
    
    disposition.setValue(p.getContentDisposition());
    
    for(int i=0;i<p.getHeaders().size();i++)
    {
      NamedValue nv=(NamedValue)p.getHeaders().get(i);
      
      if(nv.getName().equals("Content-Location"))
      {
        location.setValue(nv.getText());
      }
      else
      if(nv.getName().equals("Content-Description"))
      {
        description.setValue(nv.getText());
      }
    
    }
    
    contentTransferEncoding.setValue(p.getEncoding());
    
    // The part's encoding index drives the base64-or-binary choice when the body is encoded or
    // decoded again.
    encodingMode=p.getEncodingIndex();
    
    name.setValue(p.getName());
    
    filename.setValue(p.getFileName());
      
  }
  
  public void appendContentTransferEncoding(TextBuffer buffer)
 {
   buffer.assign(contentTransferEncoding);
 }
 
 public String getContentTransferEncoding()
 {
  return contentTransferEncoding.getValue();  
 }
 
 
 public void setEncodingMode(int encodingMode)
 {
   this.encodingMode=encodingMode;
 }
 
 public int getEncodingMode()
 {
   return encodingMode;
 }
 
 public MimeEncoder2 getContentStream() throws IOException
 {
   if(contentStream==null)contentStream=new MimeEncoder2(charset.getValue(),"");
   
   return contentStream;
 }
 
 /**
  * The previous stream is closed only when it is a different object, so setting the same stream
  * again keeps it open.
  */
 public void setContentStream(MimeEncoder2 contentStream)
 {
   if((this.contentStream!=null) && (this.contentStream!=contentStream))
   {
     this.contentStream.close();
   }
   
   this.contentStream=contentStream;
 }
 
 /**
  * Reads the entire source into memory, then appends it to the content stream.
  */
 private void copySourceToStream() throws IOException
 {
   ByteQueue q=new ByteQueue();
   WsseXmlUtil.copy(getSourceStream(), q);
   contentStream.append(q.toByteArray()); 
 }
 
 private MimeEncoder2 getProcessedStream() throws IOException
 {
   if(processedStream==null)processedStream=new MimeEncoder2(charset.getValue(),"");
  return processedStream;
 }
 
 /**
  * Fills encodedStream from processedStream when that has data (such as encrypted output);
  * otherwise it uses contentStream, loading the source first if needed. encodedStream must already
  * exist; getEncodedStream creates it before calling.
  */
 private void flushEncoded() throws IOException
 {
  InputStream is = null;
  
  MimeEncoder2 ps=getProcessedStream();
  
  
  if(!ps.isEmpty())
  {
    ps.rewind();
    is=ps.getInputStream();
  }
  
  if(is==null)
  {
    if((getSourceStream()!=null) &&  getContentStream().isEmpty())
    {
      copySourceToStream();
    }
    
    contentStream.rewind();
    is=contentStream.getInputStream();
  }    
  
  OutputStream os=encodedStream.getOutputStream();
  
  // Truncating first keeps earlier encoded bytes from mixing with the new output.
  encodedStream.truncate();
  
  EncodingCodec he = new EncodingCodec(null,new Object());
  
  he.setInput(is);
  he.setOutput(os);
  
  // mode 2 is base64, anything else is copied as binary
  switch(encodingMode)
  {
    case 2:
    {
      he.setMode(1);
      he.encode();
      break;
    }
    default:
    {
      byte[] b = new byte[4096];
      int n = is.read(b);
      
      while(n>0)
      {
        os.write(b, 0, n);n = is.read(b);
      }
    }
  }
  
 }
 
 /**
  * Reverses flushEncoded: decodes encodedStream into contentStream, as base64 for mode 2 and as a
  * plain copy otherwise. encodedStream must already hold data, for example from writeRaw.
  */
 public void decodeToStream() throws IOException
 {
   encodedStream.rewind();
   InputStream is = encodedStream.getInputStream();
   OutputStream os = getContentStream().getOutputStream();
   
   // getContentStream above has already created contentStream, so it can be truncated before the
   // decoded bytes are written.
   contentStream.truncate();
   
   EncodingCodec he = new EncodingCodec(null,new Object());
   
   he.setInput(is);
   he.setOutput(os);
   
   switch(encodingMode)
   {
     case 2:
     {
       he.setMode(1);
       he.decode();
       break;
     }
     default:
     {
       byte[] b = new byte[4096];
       int n = is.read(b);
       
       while(n>0)
       {
         os.write(b, 0, n);n = is.read(b);
       }
     }
   }
 }

 
 
  /**
   * Replaces the disposition only when a name or a filename is set. Example: name "a" and filename
   * "a.txt" with quoting on give attachment; name="a"; filename="a.txt". With quoting off, the
   * quotes are left out.
   */
  private void buildDispositionHeader()
 {
   if((name.length()>0)||(filename.length()>0))
   {
    disposition.setValue("attachment");
    
    if(name.length()>0)
    {
      if(quoteNames)
        disposition.append(String.format("; name=\"%s\"", name.getValue()));
      else
      	disposition.append(String.format("; name=%s", name.getValue()));
    }
    
    if(filename.length()>0)
    {
      if(quoteNames)
        disposition.append(String.format("; filename=\"%s\"", filename.getValue()));
      else
      	disposition.append(String.format("; filename=%s", filename.getValue()));
    }
   }   
 }
 
 
 /**
  * Builds the header block only once. After the Content-Transfer-Encoding line, the two CRLFs end
  * that line and add the blank line before the body. Header changes made later are not reflected
  * unless setContentType empties the cache.
  */
 private void buildEncodedContent()
 {
   
   if(encodedContent.length()==0)
   {
     buildDispositionHeader();
     
     appendHeaders(encodedContent);
     
     encodedContent.append(StringUtils3.getBytes("Content-Transfer-Encoding: "));
     
     switch(encodingMode)
     {
       case 2:
       {
         encodedContent.append(StringUtils3.getBytes("base64"));
         break;
       }
       default:
       {
         encodedContent.append(StringUtils3.getBytes("binary"));
         break;
       }
     }
     encodedContent.append(CRLF);
     encodedContent.append(CRLF);
          
   }
 
 }

 
 /**
  * Creates the encoded stream on first use; with flush set, it is filled only if it is still
  * empty.
  */
 private MimeEncoder2 getEncodedStream(boolean flush) throws IOException
 {
   if(encodedStream==null)encodedStream=new MimeEncoder2(charset.getValue(),"");
   
   if(flush && encodedStream.isEmpty())
   {
     flushEncoded();
   }
   
   return encodedStream;
 }
  
 
 /**
  * Writes the header block, then the encoded body in 4096-byte chunks, then closes the encoded
  * stream.
  */
 public void writeTo(OutputStream os) throws IOException
 {
  buildEncodedContent();

  os.write(encodedContent.toBytes());
  
  MimeEncoder2 eos=getEncodedStream(true);
  
  byte[] bb=new byte[4096];
  
  eos.rewind();
  
  InputStream is=eos.getInputStream();
  
  int n=is.read(bb);
  
  while(n>0)
  {
    os.write(bb, 0, n);
    n=is.read(bb);
  }
   
  eos.close();
  
 }

 
 // Returns the header bytes first, then the encoded body, then -1.
 public int read() throws IOException
 {
  buildEncodedContent();
   
  byte b;
  
  // Header bytes are masked to the range 0-255. Example with a 10-byte header: positions 0-9
  // return header bytes. At position 10 the encoded body stream is opened and its first byte is
  // returned, and every later call reads on from that stream.
  if(readPosition>=0 && readPosition<encodedContent.length())
  {
    
    b=encodedContent.toBytes()[(int)readPosition];

    readPosition++;
    
    return b & 0xFF;
  }
  else
  if(readPosition==encodedContent.length())
  {
    
    MimeEncoder2 eos=getEncodedStream(true);
   
    eos.rewind();
    
    readStream=eos.getInputStream();
    
  }
  
  readPosition++;
   
  return (readStream!=null? readStream.read() : -1);
   
 }
 
 
 /**
  * Decrypts the current content. contentStream becomes processedStream, closing any previous
  * processedStream, and the plaintext goes to a new stream os; on failure os is closed and the
  * error is rethrown as ProtocolException. For other profiles, os simply becomes the new
  * contentStream.
  */
 public void decryptContent(BinaryBuffer key, String algorithm, TextBuffer tb) throws IOException
 {
   if(processedStream!=null)processedStream.close();
   
   processedStream=contentStream;
   
   processedStream.rewind();
   
   MimeEncoder2 os=new MimeEncoder2(charset.getValue(),"");
   
   try
   {
     WsseXmlUtil.decrypt(processedStream.getInputStream(), os.getOutputStream(), algorithm, key);
   }
   catch(Exception e)
   {
     os.close();
     throw new ProtocolException(e);
   }
   
   // the complete profile also encrypts the MIME headers, which have to be parsed back
   if(profile.equals("http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Complete"))
   {
   os.rewind();
   
   try
   {
     // Splits the decrypted data at the first blank line, and the header bytes are parsed into
     // this attachment's fields.
     BoundaryInputStream bis=new BoundaryInputStream(os.getInputStream(),HEADER_DELIMITER);
     bis.setIncludeDelimiter(false);
     bis.setDelimiter(HEADER_DELIMITER);
      
     byte[] headers=bis.readHeaders();
     
     MimeCharsetCodec fu=new MimeCharsetCodec(false);

     if(headers==null || !WsseXmlUtil.parseHeaders(this, headers, fu))
     {
       throw new ProtocolException(1224, "Cannot parse the decrypted attachment heaaders.");
     }
     
     try
     {
       // encodedStream is swapped for a temporary stream, so copyMimePart writes the body there.
       // That stream then becomes contentStream, and the original encodedStream is put back.
       MimeEncoder2 currcs=encodedStream;
       
       encodedStream=new MimeEncoder2(charset.getValue(),"");
       
       WssSoapComponent.copyMimePart(this, bis, tb);
       
       contentStream=encodedStream;
       
       encodedStream=currcs;
       
     }
     catch(IOException e)
     {
       throw new ProtocolException(1224, "Cannot parse the decrypted attachment content.");
     }
   }
   finally
   {
     // In this branch os is closed once its data has been copied out.
     os.close();
   }
   }
   else
   {
     contentStream=os;
   }
 }
 
 /**
  * Loads the source if the content is empty, then encrypts the content from its start into
  * processedStream, which flushEncoded then uses in place of the plain content.
  */
 public void encryptContent(BinaryBuffer key, String algorithm) throws IOException
 {
   if((getSourceStream()!=null) &&  getContentStream().isEmpty())
   {
     copySourceToStream();
   }
   
   getContentStream().rewind();
   
   WsseXmlUtil.encrypt(contentStream.getInputStream(),getProcessedStream().getOutputStream(),algorithm,key);
   
 }
 
 

public boolean isLazy(){return lazy;}
public void setLazy(boolean lazy){this.lazy=lazy;}

public boolean isValid(){return valid;}

public void setChunked(boolean chunked){this.chunked=chunked;}

public InputStream getSourceStream(){return sourceStream;}

public void setSourceStream(InputStream sourceStream){this.sourceStream=sourceStream;}

public void writeContentBytes(byte[] b) throws IOException
{
  getContentStream().append(b);
}

public void writeContentTo(ByteQueue q) throws IOException
{
  getContentStream().copyTo(q);
}

/**
 * Does nothing when closeSource is false. Close errors are ignored and the reference is dropped,
 * so a second call does nothing.
 */
public void closeSource()
{
  if(!closeSource)return;
  
  if(sourceStream!=null)
  {
    try{sourceStream.close();}catch(IOException e){}
    sourceStream=null;
  }
}

@Override
public String toString()
     {
	     return contentId.getValue()+":"+contentType.getValue();
     }

/**
 * Releases all three streams and, depending on the closeSource flag, the external source.
 */
public void close()
{
	 if(contentStream!=null)contentStream.close();
  
 if(processedStream!=null)processedStream.close();
  
 if(encodedStream!=null)encodedStream.close();
  
 closeSource();
}

public void appendName(TextBuffer buffer) 
{
  buffer.assign(this.name);
}

public String getName(){return name.getValue();}

public void setName(String name){this.name.setValue(name);}

public void appendFilename(TextBuffer buffer) 
{
  buffer.assign(this.filename);
}

public String getFilename(){return filename.getValue();}

public void setFilename(String filename){this.filename.setValue(filename);}

/**
 * True only for text/xml or application/xml, ignoring case; these are the types processContent
 * canonicalizes before digesting.
 */
public static boolean isXmlType(String contentType){return StringUtils3.equalsIgnoreCase(contentType, "text/xml") || StringUtils3.equalsIgnoreCase(contentType, "application/xml");}

public void setCloseSource(boolean closeSource)
{
  this.closeSource=closeSource;
}
 
}
