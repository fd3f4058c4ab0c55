/*
 * Parses a MIME message from a file, a byte array or a seekable stream into a list of parts, and
 * writes the parts back out as a multipart message to a file, a byte array or a stream. Every
 * parse, write and clear goes through runAction, which refuses to start while another action is
 * running and records the finished action in lastAction. Parsing records only offsets and lengths
 * for each part. transferPart later reopens the same source according to lastAction and decodes a
 * part's body through the shared EncodingCodec. The root part's data carries the input bytes or
 * the file path, and it receives the written bytes. Header and progress events go to an optional
 * ResponseListener2.
 */
package JalraTor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

public class MimeEncoder extends TimedSession {
  /**
   * Action codes for runAction. currentAction is ACTION_NONE only while no action is running.
   */
  public static final int ACTION_NONE = 0, ACTION_PARSEFILE = 1, ACTION_PARSEBYTES = 2, ACTION_SAVEFILE = 3, ACTION_SAVEBYTES = 4, ACTION_CLEAR = 5, ACTION_INPUTSTREAM = 6, ACTION_SAVESTREAM = 7;
  
  /**
   * Shared by all instances to generate a boundary when the root part has none at write time.
   */
  private static Random random = new Random();
  /**
   * One codec is reused by transferPart and writePartStream, and its input and output are set to
   * null after each use.
   */
  private EncodingCodec transfer = null;
  /**
   * lastAction tells transferPart where the parsed bytes came from, so it must stay unchanged
   * between a parse and the transfers that follow it.
   */
  private int currentAction = ACTION_NONE;
  private int lastAction = ACTION_NONE;
  
  private String boundaryPrefix = "boundary";
  /**
   * A value of -1 means no limit on the number of parsed or kept parts.
   */
  private int maxParts = 100;
  private boolean dontQuoteBoundary = false;
  private boolean includeHeaders = false;
  private boolean allowBlankLineBeforeHeaders = false;
  
  /**
   * Holds the header bytes that parseHeaders reads next: the root header block first, then the
   * header block after each boundary.
   */
  private byte[] boundaryBytes = EMPTY_BYTES;
  /**
   * Copy of the root data taken at the start of a parse, holding either the raw bytes or the
   * encoded file path; transferPart reopens the source from it.
   */
  private byte[] tempData = EMPTY_BYTES;
  /**
   * totalLength and bytesWritten split the write progress among the parts; writeMessage sets both
   * before the parts are written.
   */
  private long totalLength = 0;
  private int bytesWritten = 0;
  private boolean dontFoldHeaders = false;
  private boolean ignoreInvalidQPEncoding = false;
  private boolean leadingNewline = true;
  
  private String tempFilePath = "";
  /**
   * MimePart entries in input order; a part's index in this vector is the index used by every
   * getPart-based accessor.
   */
  private Vector parts = new Vector();
  private MimePart rootPart = null;
  private InputStream inputStream = null;
  private OutputStream outputStream = null;
  private ResponseListener2 listener = null;
  private boolean requireVersionHeader = false;
  private boolean autoJapaneseCharset = false;
  private boolean allowMissingBoundary = false;
  private boolean sanitizeFilename = false;
  /**
   * Semicolon-separated entries of the form "from:to"; parseHeaders swaps a part charset matching
   * "from" for "to".
   */
  private String alternateCharsetNames = "";

  public MimeEncoder(Object listener, Object events) {
    super(events);
    // A listener of any other type is dropped, so onPartData and onPartProgress do nothing.
    if(listener instanceof ResponseListener2) { 
      this.listener = (ResponseListener2)listener;
    }
    resetState();
  }

  /**
   * Restores every setting and drops parsed parts with a fresh root part, but leaves
   * alternateCharsetNames and the listener as they were.
   */
  private void resetState() {
    transfer = new EncodingCodec(null, new Object());
    currentAction = ACTION_NONE;
    lastAction = ACTION_NONE;
    boundaryPrefix = "boundary";
    maxParts = 100;
    dontQuoteBoundary = false;
    includeHeaders = false;
    allowBlankLineBeforeHeaders = false;
    
    boundaryBytes = EMPTY_BYTES;
    tempData = EMPTY_BYTES;
    totalLength = 0;
    bytesWritten = 0;
    dontFoldHeaders = false;
    ignoreInvalidQPEncoding = false;
    leadingNewline = true;
  
    tempFilePath = "";
    parts = new Vector();
    inputStream = null;
    outputStream = null;
    requireVersionHeader = false;
    autoJapaneseCharset = false;
    allowMissingBoundary = false;
    sanitizeFilename = false;
  
    rootPart = createRootPart();
  }
  
  public void reset() {
    resetState();
  }

  public void setDontFoldHeaders(boolean setting) {
    dontFoldHeaders = setting;
  }
  
  public boolean isDontFoldHeaders() {
    return dontFoldHeaders;
  }

  public boolean isAutoJapaneseCharset() {
    return autoJapaneseCharset;
  }

  public void setAutoJapaneseCharset(boolean autoJapaneseCharset) {
    this.autoJapaneseCharset = autoJapaneseCharset;
  }

  public boolean isAllowMissingBoundary() {
    return allowMissingBoundary;
  }

  public void setAllowMissingBoundary(
      boolean allowMissingBoundary) {
    this.allowMissingBoundary = allowMissingBoundary;
  }

  public boolean isSanitizeFilename() {
    return sanitizeFilename;
  }

  public void setSanitizeFilename(boolean sanitizeFilename) {
    this.sanitizeFilename = sanitizeFilename;
  }
  
  /**
   * Each setting name is tested in turn. A get returns the value as text, and a set stores it and
   * then returns an empty string at the end. Unmatched names go to the superclass.
   */
  @Override
  protected String processConfig(PropertyReader reader) throws ProtocolException {
    if(reader.isName("TempFilePath")) {
      if(reader.isGet()) {
        return getTempFilePath(); 
      }  else {
        setTempFilePath(reader.getPathValue());
      }
    } else if(reader.isName("MaxParts")) {
      if(reader.isGet()) {
        return ""+getMaxParts();
      } else {
        setMaxParts(reader.getInt());
      }
    } else if(reader.isName("IncludeHeaders")) {
      if(reader.isGet()) {
        return ""+includeHeaders;
      } else {
        includeHeaders = reader.getBoolean();
      }
    } else if(reader.isName("RequireVersionHeader")) {
      if(reader.isGet()) {
        return ""+requireVersionHeader;
      } else {
        requireVersionHeader = reader.getBoolean();
      }
    } else if(reader.isName("DontFoldHeaders")) {
      if(reader.isGet()) {
        return ""+isDontFoldHeaders();
      } else {
        setDontFoldHeaders(reader.getBoolean());
      }
    } else if(reader.isName("FoldHeaders")) {
      if(reader.isGet()) {
        return ""+!isDontFoldHeaders();
      } else {
        setDontFoldHeaders(!reader.getBoolean());
      }
    } else if(reader.isName("DontQuoteBoundary")) {
      if(reader.isGet()) {
        return ""+isDontQuoteBoundary();
      } else {
        setDontQuoteBoundary(reader.getBoolean());
      }
    } else if(reader.isName("AllowBlankLineBeforeHeaders")) {
      if(reader.isGet()) {
        return "" + isAllowBlankLineBeforeHeaders();
      } else {
        setAllowBlankLineBeforeHeaders(reader.getBoolean());
      }
    } else if(reader.isName("IgnoreInvalidQPEncoding")) {
      if(reader.isGet()) {
        return ""+ignoreInvalidQPEncoding;
      }  else {
        ignoreInvalidQPEncoding = reader.getBoolean();
      }
    } else if (reader.isName("AutoJapaneseCharset")) {
      if(reader.isGet()) {
        return ""+isAutoJapaneseCharset();
      } else {
        setAutoJapaneseCharset(reader.getBoolean());
      }
    } else if (reader.isName("AllowMissingBoundary")) {
      if(reader.isGet()) {
        return ""+isAllowMissingBoundary();
      } else {
        setAllowMissingBoundary(reader.getBoolean());
      }
    } else if (reader.isName("SanitizeFilename")) {
      if(reader.isGet()) {
        return ""+isSanitizeFilename();
      } else {
        setSanitizeFilename(reader.getBoolean());
      }
    } else if (reader.isName("AlternateCharsetNames")) {
      if(reader.isGet()) {
        return alternateCharsetNames;
      } else {
        alternateCharsetNames = reader.getStringValue();
      }
    }
    
    // below here are "Read Only" items
    else if(reader.isName("BodyOffset") && reader.isGet()) {
      // A set of BodyOffset, PartsOffset or PartsLength fails the isGet test on its branch and
      // ends up in the superclass. For a part, endOffset is where its headers begin and sizeHint
      // counts headers plus body.
      return rootPart != null ? ""+rootPart.startOffset : "";
    }
    else if(reader.isName("PartsOffset") && reader.isGet()) {
      MimePart part = getPart(reader.getIndex());
      return part != null ? ""+part.endOffset : "";
    }
    else if(reader.isName("PartsLength") && reader.isGet()) {
      MimePart part = getPart(reader.getIndex());
      return part != null ? ""+part.sizeHint : "";
    } else {
      return super.processConfig(reader);
    }
    return "";
  }

  public void setMaxParts(int count) {
    maxParts = count;
    // With -1 nothing is trimmed. For example, five parts with setMaxParts(3) keep indexes 0 to 2,
    // and setMaxParts(0) empties the list.
    if(parts.size() > count && count != -1) {
      parts.setSize(count);
    }
  }

  public int getMaxParts() {
    return maxParts;
  }

  public void clearParts() {
    parts.clear();
    // The root part is replaced too, so root headers, boundary, comment and data are lost.
    // runAction restores the root data from tempData after calling this.
    rootPart = createRootPart();
  }

  public byte[] getPartRaw(int index) throws ProtocolException {
    MimePart part = getPart(index);
    return part.getBytes();
  }
  
  public String getPartFile(int index) throws ProtocolException {
    return getPartFileName(index);
  }

  public void writePartData(int index, OutputStream os) throws ProtocolException {
    MimePart part = getPart(index);
    part.writeTo(os);
  }

  //////////////////////////
  // methods

  public void parseFile()  throws ProtocolException{
    performAction(ACTION_PARSEFILE);
  }

  public void parseBytes()  throws ProtocolException{
    performAction(ACTION_PARSEBYTES);
  }

  public void setInputStream(InputStream is) throws ProtocolException {
    try {
      // A stream without mark support must move forward one byte and report a backward skip of -1.
      // parseInput and transferPart rely on such negative skips to return the caller's stream to
      // its place.
      if(!is.markSupported() && ((is.skip(1) != 1) || (is.skip(-1) != -1))) {
        throw new ProtocolException(290, "InputStream must have seeking enabled.");         
      }
      // mark is later called with available()+1, which would overflow to a negative limit when
      // available() is Integer.MAX_VALUE.
      if(is.markSupported() && is.available() == Integer.MAX_VALUE) {
        throw new ProtocolException(290, "InputStream cannot seek this number of bytes.");
      }
    } catch (IOException e) {
      throw new ProtocolException(e, 290, "InputStream must have seeking enabled.");
    }

    inputStream = is;
    performAction(ACTION_INPUTSTREAM);
  }

  public void writeFile() throws ProtocolException {
    performAction(ACTION_SAVEFILE);
  }

  public void writeBytes() throws ProtocolException {
    performAction(ACTION_SAVEBYTES);
  }

  public void setOutputStream(OutputStream os) throws ProtocolException {
    // runAction closes this stream once the message has been written to it.
    outputStream = os;
    performAction(ACTION_SAVESTREAM);
  }

  public void clear() throws ProtocolException {
    performAction(ACTION_CLEAR);
  }

  //////////////////////////
  // convenience methods

  public void setTempFilePath(String path) {
    tempFilePath = StringUtils3.normalizePath(path);
  }

  public String getTempFilePath() {
    return tempFilePath;
  }

  public String getBoundary() {
    return rootPart.getBoundary();
  }

  public void setBoundary(String boundary) throws ProtocolException {
    rootPart.setBoundary(boundary);
  }

  public String getContentType() {
    return rootPart.getContentType();
  }

  public void setContentType(String contentType) throws ProtocolException {
    if(contentType.equals(rootPart.getContentType())) {
      return;
    }
    rootPart.setContentType(contentType);
  }

  public String getCharset() {
    return rootPart.getCharset();
  }

  /**
   * The charset that new parts start with: the one set through the encoding settings.
   */
  public String getDefaultCharset() {
    return encodingSettings.getPrimaryCharset();
  }

  public void setCharset(String charset) throws ProtocolException {
    if(charset.equals(rootPart.getCharset())) {
      return;
    }
    rootPart.setCharset(charset);
  }

  public byte[] getRootBody() {
    // After a parse from bytes or a file, the root body is decoded again from the source on each
    // call, and a failure yields an empty array. In all other cases the stored data is returned as
    // it is.
    if (lastAction == ACTION_PARSEBYTES || lastAction == ACTION_PARSEFILE) {
      try {
        transferPart(rootPart,false);
      } catch (ProtocolException ex) {
        return EMPTY_BYTES;
      }
    }
    return rootPart.data;
  }

  public void setRootBody(byte[] body) throws ProtocolException {
    // A null body is stored as an empty array, so rootPart.data is never null from this setter.
    rootPart.data = (body != null ? body : EMPTY_BYTES);
  }

  public Vector getRootHeaders() {
    return rootPart.getHeaders();
  }

  public void setRootHeaders(Vector headers) {
    rootPart.setHeaders(headers);
  }

  public String getRootComment() {
    return rootPart.getComment();
  }

  public void setRootComment(String comment) {
    rootPart.setComment(comment);
  }

  public boolean isDontQuoteBoundary() {
    return dontQuoteBoundary;
  }

  public void setDontQuoteBoundary(boolean b) {
    dontQuoteBoundary = b;
  }

  public boolean isAllowBlankLineBeforeHeaders() {
    return allowBlankLineBeforeHeaders;
  }

  public void setAllowBlankLineBeforeHeaders(boolean b) {
    allowBlankLineBeforeHeaders = b;
  }

  public Vector getParts() {
    return parts;
  }

  public MimePart getPart(int index) throws ProtocolException {
    // Rejects negative indexes and indexes at or past the end with code 202, so callers get no
    // null part.
    if(index < 0 || index >= parts.size()) { 
      throw new ProtocolException(202, "MIMEPart index was outside the bounds of the array.");
    }
      
    return (MimePart)parts.get(index);
  }

  public void setPartContentType(int index, String ct) throws ProtocolException {
    getPart(index).setContentType(ct);
  }

  public void setPartCharset(int index, String cs) throws ProtocolException {
    getPart(index).setCharset(cs);
  }

  public void setPartEncoding(int index, String te) throws ProtocolException {
    getPart(index).setEncoding(te);
  }

  public void setPartDisposition(int index, String cd) throws ProtocolException {
    getPart(index).setContentDisposition(cd);
  }

  public void setPartMode(int index, int attachmentMode) throws ProtocolException {
    getPart(index).setEncodingIndex(attachmentMode);
  }

  /**
   * Decodes one part's body from the source of the last parse. It reads p.dataLength bytes
   * starting at p.startOffset, then stores the result either in memory on p.data or in a new
   * temporary file whose path is set on the part. For the caller's stream, the position is
   * restored afterwards.
   */
  public void transferPart(MimePart p, boolean toFile) throws ProtocolException {
    InputStream tis = null;
    InputStream input = null;
    OutputStream output = null;
    boolean deleteOnInput = true;
    int lastStreamLength = 0;
    try {
      // The source is rebuilt from what the last parse used: the saved bytes, the file path
      // decoded from tempData, or the caller's stream.
      switch (lastAction) {
        case ACTION_PARSEBYTES:
          tis = new ByteArrayInputStream(tempData);
        break;
        case ACTION_PARSEFILE:
          String tempFile;
          try {
            if(encodingSettings.getPrimaryCharset().length()>0) {
              // The path bytes are decoded with the same primary charset that runAction used, so
              // this opens the same file that was parsed.
              tempFile = ByteCodec.decodeCharset(tempData, encodingSettings.getPrimaryCharset());
            } else {
              tempFile = ByteUtil.bytesToString(tempData);
            }
            tis = new BufferedInputStream(new FileInputStream(tempFile));
          } catch (IOException e) {
            throw new ProtocolException(303, "Could not open file \"" + ByteUtil.bytesToString(rootPart.data) + "\".");
          }
        break;
        case ACTION_INPUTSTREAM:
          // The caller's stream is the only source opened with this flag false, and the finally
          // block does not close it.
          deleteOnInput = false;
          tis = inputStream;
          try {
            if(inputStream.markSupported()) {
              // A read limit of available()+1 lets the whole remaining stream be read while the
              // mark stays valid for the reset in the finally block.
              inputStream.mark(inputStream.available()+1); 
            } else {
              // Without mark support, the remaining count is saved so the finally block can skip
              // back by the amount read.
              lastStreamLength = inputStream.available();
            }
          } catch (IOException e) {
             // ignore, if it fails it's ok, we're not modifying the data in the stream
          }
        break;
        default:
        break;
      }
      
      // The window begins at the first byte after the part's headers and ends after dataLength
      // bytes, so the decoder never reads the boundary.
      input = new OffsetLimitInputStream(tis, p.startOffset, p.dataLength, deleteOnInput);
      transfer.setInput(input);

      File file = null;
      if(toFile) {
        try {
          file = TimedSession.getPlatformBridge().createTempFile(tempFilePath);
          output = new BufferedOutputStream(new FileOutputStream(file));
        } catch (IOException io) {
          throw new ProtocolException(306, "Could not create temporary file.");
        }
      } else {
        output = new ByteArrayOutputStream();
      }
      transfer.setOutput(output);

      try {
        // The part's encoding index selects the codec format. Index 1 is decoded leniently when
        // ignoreInvalidQPEncoding is set, and index 5 is decoded only when the body is not empty.
        // All other indexes are copied unchanged in 64 KiB blocks.
        switch (p.getEncodingIndex()) {
          case 1:
            transfer.setFormat(2);
            transfer.setLenient(ignoreInvalidQPEncoding);
            transfer.decode();
          break;
          case 2:
            transfer.setFormat(1);
            transfer.decode();
          break;
          case 5:
            if(p.dataLength > 0) {
              transfer.setFormat(0);
              transfer.decode();
            }
          break;
          default:

            byte[] transferBuffer = new byte[65536];
            int count;
            // Copying stops at the first read that returns 0 or -1.
            while ((count = input.read(transferBuffer)) > 0) {
              output.write(transferBuffer, 0, count);
            }
          break;
        }
      } catch (IOException e) {
        throw new ProtocolException(304, "Could not write to file.");
      }
      if(toFile) {
         p.setFile(file .getAbsolutePath());
      } else {
        p.data = ((ByteArrayOutputStream)output).toByteArray();
      }
    } finally {
      if(input != null && ACTION_INPUTSTREAM != lastAction) {
        try{input.close();}catch(IOException ie){}
      }
      if(output != null) {
        try {output.close();}catch(IOException ie){}
      }
      if(ACTION_INPUTSTREAM == lastAction && inputStream != null) {
        try {
          // reset returns the stream to the mark set above. Without mark support, the difference
          // is negative: 1000 bytes left before and 400 after gives skip(-600).
          if(inputStream.markSupported()) {
            inputStream.reset();
          } else {
            // the assumption here is that the caller will keep their place in the stream
            inputStream.skip(inputStream.available()-lastStreamLength);
          }
        }catch (IOException e) {
          // We did the best we could, but this is up to the original stream's implementation
        }
      }
      // Detaching the streams leaves the shared codec empty for the next transferPart or
      // writePartStream call.
      transfer.setInput((InputStream)null);
      transfer.setOutput(null);
    }
  }

  public String getPartFileName(int index) throws ProtocolException {
    return getPart(index).getFile();
  }

  public void setPartFileName(int index, String fileName) throws ProtocolException {
    getPart(index).setFile(fileName);
  }

  public void setPartData(int index, byte[] value) throws ProtocolException {
    getPart(index).setData(value);
  }

  public void setPartTransferEncoding(int index, String transferEncoding) throws ProtocolException {
    getPart(index).setEncoding(transferEncoding);
  }

  public int getPartSize(int index) {
    return getPart(index).getSize();
  }

  // Internal Methods  

  void parseInput(InputStream is, long length) throws ProtocolException {
    // Progress runs from 0 to 100 over the given length. The first delimiter is the blank line, so
    // the first token read is the root header block.
    ProgressInputStream pis = new ProgressInputStream(is,length,0,100,this,this.syncObject);
    BoundaryInputStream bis = new BoundaryInputStream(pis, DOUBLE_CRLF);
    // Only the caller's stream is marked here, so the end of this method can return it to where
    // parsing began.
    if(ACTION_INPUTSTREAM == currentAction && is.markSupported()) {
      try{  
        is.mark(is.available()+1);
      } catch (IOException io) {
        throw new ProtocolException(io);
      }
    }
    // An empty root comment leaves this empty, so the header block is read from the input. The
    // appended CRLF closes the last header line for the parser.
    if(boundaryBytes.length == 0) {
      ByteQueue bq = new ByteQueue();
      bq.putBytes(bis.readToken());
      bq.append(CRLF);
      boundaryBytes = bq.toByteArray();
    }
    parseHeaders(rootPart);
    // The header text is kept as the root comment; runAction turns that comment back into
    // boundaryBytes at the start of the next parse.
    rootPart.setComment(encodingSettings.decodeWithCharset(boundaryBytes));
    
    if(requireVersionHeader) {
      Vector hdrs = rootPart.getHeaders();
      String mimever = "";
      for(int i = 0; i < hdrs.size(); i++) {
        NamedValue nv = (NamedValue)hdrs.elementAt(i);
        if(nv.isNamed("MIME-Version")) {
          // Parenthesised comments are removed and the rest trimmed, so "1.0 (x)" passes. A
          // missing header leaves "" and fails with 281.
          mimever = RegexUtil.replaceAll(nv.getText(), "(\\([^\\)]*\\))", "").trim();
          break;
        }
      }
      if(!mimever.equals("1.0")) {
        throw new ProtocolException(281, "Unknown MIME Version.");
      }
    }
    // The root body starts right after its headers; the root has no separate header offset.
    rootPart.startOffset = bis.getPosition();
    rootPart.endOffset = bis.getPosition();

    // Without a boundary the message is single-part: the whole remainder is the root body, and the
    // root becomes the only entry in parts.
    if(getBoundary().length() != 0) {
      bis.setIncludeDelimiter(true);
      bis.setDelimiter(ByteUtil.toBytes("--"+getBoundary()));
      bis.advance(encodingSettings);
      // The preamble runs up to the first "--boundary". With boundary "abc", the 5 delimiter bytes
      // (length+2) are subtracted from the position after the delimiter.
      rootPart.dataLength = bis.getPosition() - rootPart.startOffset - (getBoundary().length()+2);

      String nilBound = "--" + getBoundary();
      // The body of each part excludes the "--boundary" delimiter and the 2 bytes of line break
      // before it: with "abc" that is 5+2 = 7.
      final int boundLen = nilBound.length()+2;
      // Once maxParts parts are collected the loop stops, and any later parts in the input are
      // never read.
      while ((maxParts == -1) || (parts.size() < maxParts)) {
        bis.setIncludeDelimiter(false);
        bis.setDelimiter(DOUBLE_CRLF);
        long offset = bis.getPosition();
        // After a boundary, this token is the rest of the boundary line plus the header block. It
        // begins with "--" only for the closing delimiter.
        byte[] data = bis.readToken();
        // optionally skip a blank line before the headers
        if(data.length == 0 && isAllowBlankLineBeforeHeaders()) {
          data = bis.readToken();
          // Unless the token is the closing "--", a CRLF is put in front of it when missing, so
          // the check below treats it as a header block.
          if(data.length > 0 && !ByteQueue.startsWith(data, ByteUtil.toBytes("--"))) {
            if(!ByteQueue.startsWith(data, CRLF)) {
              ByteQueue bq = new ByteQueue(CRLF);
              bq.append(data);
              data = bq.toByteArray();
            }
          }
        }
        if (ByteQueue.startsWith(data, ByteUtil.toBytes("--"))) {
          break;
        }
        MimePart current = createPart();
        // A token that starts with CRLF holds headers after those 2 bytes. offset moves past them
        // so that endOffset points at the first header byte, and any other token leaves the part
        // with no headers.
        if(ByteQueue.startsWith(data, CRLF)) {
          ByteQueue bq = new ByteQueue();
          bq.putRange(data, 2, data.length-2);
          bq.append(CRLF);
          offset += 2;
          boundaryBytes = bq.toByteArray();
        } else {
          boundaryBytes = EMPTY_BYTES;
        }
        // Read the headers        
        parseHeaders(current);
        // endOffset marks where the part's headers start and startOffset where its body starts;
        // the names do not follow their usual meaning.
        current.endOffset = offset;
        current.startOffset = bis.getPosition();
        bis.setIncludeDelimiter(true);
        bis.setDelimiter(ByteUtil.stringToBytes(nilBound));
        // Without a closing boundary, the part is kept only if allowed. Its body then runs to the
        // end of the input with nothing subtracted, and parsing stops; otherwise error 282 is
        // raised.
        if (!bis.findDelimiter()) {
          if(isAllowMissingBoundary()) {
            current.dataLength = bis.getPosition() - current.startOffset;
            current.sizeHint = bis.getPosition() - current.endOffset;
            addPart(current);
            break;
          } else {
            throw new ProtocolException(282, "No MIME-boundary found.");
          }
        }
        // Example with boundary "abc": headers at 100, body at 150, position 407 after "--abc".
        // dataLength = 407-150-7 = 250 and sizeHint = 407-100-7 = 300.
        current.dataLength = bis.getPosition() - current.startOffset - boundLen;
        current.sizeHint = bis.getPosition() - current.endOffset - boundLen;
        addPart(current);
      }
    } else {
      // Single-part body lengths come from the length argument rather than from the bytes actually
      // read.
      rootPart.dataLength = length - rootPart.startOffset;
      rootPart.sizeHint = length - rootPart.endOffset;
      parts.add(rootPart);
    }
    // The caller's stream is reset to the mark, or skipped back by the bytes consumed, so parsing
    // leaves its position unchanged.
    if(ACTION_INPUTSTREAM == currentAction) {
      try{
        if(is.markSupported()) {
          is.reset();
        } else {
          // the assumption here is that the caller will keep their place in the stream
          is.skip(-bis.getConsumed());
        }
      } catch (IOException io) {
        throw new ProtocolException(io);
      }
    }

  }

  /**
   * Every root and part created by reset, clearParts and parseInput comes from these two
   * factories.
   */
  protected MimePart createRootPart() {
    return new MimePart(false,this);
  }

  protected MimePart createPart() {
    return new MimePart(false,this);
  }
          
  /**
   * Builds the header block for one part as text with CRLF line ends. For the root it first fills
   * in the missing pieces: a boundary made of boundaryPrefix and the random number's text without
   * its first character, a multipart/mixed content type, and a MIME-Version 1.0 header at index 0.
   * These changes stay on the root part. Headers are folded at 70 columns unless dontFoldHeaders
   * is set, and are encoded with the secondary charset.
   */
  private String buildHeaders(MimePart current) throws ProtocolException {
    //boundary
    if(current == rootPart && getBoundary().length()==0) {
      //we have to set the boundary to use when writing out the parts
      setBoundary(boundaryPrefix + ByteUtil.substringFrom(StringUtils3.formatInt(random.nextInt()), 1));
    }

    //content-type
    if(current == rootPart && current.getContentType().equals("")) {
      //no content type specified on the root part, assume mixed
      current.setContentType("multipart/mixed");
    }

    //grab current headers
    StringBuffer buffer = new StringBuffer();
    Vector headers = current.getHeaders();

    // add MIME-Version header if the root and not present
    if(current == rootPart) {
      Vector hdrs = current.getHeaders();
      if(!HeaderParser.containsHeader(hdrs, "MIME-Version")) {
        hdrs.insertElementAt(new NamedValue("MIME-Version", "1.0"), 0);
      }
    }
    
    //write headers
    for (int i = 0; i < headers.size(); i++) {
      NamedValue header = (NamedValue)headers.elementAt(i);
      String str = header.getName() + ": ";
      if(!dontFoldHeaders) {
        buffer.append(MimeCharsetCodec.encodeHeader(str, header.getText(), 70, encodingSettings.getSecondaryCharset()));
      } else {
        buffer.append(MimeCharsetCodec.encodeHeader(str, header.getText(), Integer.MAX_VALUE, encodingSettings.getSecondaryCharset()));
      }
      buffer.append("\r\n");
    }
    return buffer.toString();
  }

  private void parseHeaders(MimePart current) {
    // Decodes boundaryBytes with the current charset settings and splits them into name and value
    // pairs. Each value is then header-decoded before being reported or stored.
    String headerString = encodingSettings.decodeWithCharset(boundaryBytes);
    Vector hdrs = new Vector();
    HeaderParser.parseText(hdrs, headerString);
    for(int i = 0; i < hdrs.size(); i++) {
      NamedValue nv = (NamedValue)hdrs.elementAt(i);
      nv.setText(encodingSettings.decodeHeader(nv.getText()));
    }
    // Parts report their index to the listener; the root reports -1. This runs before the part is
    // added, so the current size is the index it will take.
    int num = parts.size();
    if(current == rootPart) {
      num = -1;
    }
    for(int i = 0; i < hdrs.size(); i++) {
      NamedValue nv = (NamedValue)hdrs.elementAt(i);
      onPartData(num, nv.getName(), ByteUtil.toBytes(nv.getText()));
    }
    // The last argument marks whether this part is the root.
    current.setHeaders(hdrs, true, current==rootPart);
    String charset = current.getTextContent();
    // Charset names are compared without regard to case. For example, with "abc:UTF-8;def:x" a
    // part charset "ABC" becomes "UTF-8", and a later matching entry overrides an earlier one.
    if (alternateCharsetNames.length() > 0) {
      if (charset.length() > 0 &&
          alternateCharsetNames.toLowerCase().contains(charset.toLowerCase() + ":")) { 
        String[] entries = ByteUtil.split(alternateCharsetNames, ";", true);
        for (int i = 0; i < entries.length; i++) {
          if (entries[i].toLowerCase().startsWith(charset.toLowerCase() + ":")) {
             current.setCharset(ByteUtil.substringFrom(entries[i], charset.length()+1));
          }
        }
      }
    }
  }
  
  private void writePartTo(OutputStream os, int index) throws ProtocolException {
    writePartStream(os, getPart(index));
  }

  /**
   * The body source is chosen in order: the part's own input stream, then its file path, then its
   * in-memory data. That source is closed once written.
   */
  private void writePartStream(OutputStream os, MimePart current) throws ProtocolException {
    InputStream input = null;
    try {
      InputStream tis = null;
      if(current.getInputStream() != null) {
        tis = current.getInputStream();
      } else if (!ByteUtil.isEmpty(current.getFile())){
        try {
          tis = new BufferedInputStream(new FileInputStream(current.getFile()));
        } catch (IOException e) {
          throw new ProtocolException(4, "Could not open file \""+ current.getFile() +"\" for read.");
        }
      } else {
        tis = new ByteArrayInputStream(current.data);
      }
      final int partLength = current.getSize();
      // Each part gets a share of the 0 to 100 progress range in proportion to its size; the long
      // cast keeps partLength*100 from overflowing an int. For example, parts of 300 and 700 with
      // totalLength 1001 get 29 and 69.
      int ratio = (int)((long)partLength * 100 / totalLength);
      input = new ProgressInputStream(tis, partLength, bytesWritten, (bytesWritten+ratio), this, syncObject);
      transfer.setInput(input);
      transfer.setOutput(os);
      // bytesWritten advances by the rounded-down share, so the shares add up to less than 100 and
      // the next part starts where this one ends.
      bytesWritten += ratio;
      try {
        // Encoding indexes 1 and 2 are encoded through the codec; all others are copied unchanged
        // in 20000-byte blocks.
        switch (current.getEncodingIndex()) {
          case 1:
            transfer.setFormat(2);
            transfer.encode();
          break;
          case 2:
            transfer.setFormat(1);
            transfer.encode();
          break;
          default:
            byte[] transferBuffer = new byte[20000];
            int count;
            while ((count = input.read(transferBuffer)) > 0) {
              os.write(transferBuffer, 0, count);
            }
          break;
        }
      } catch (IOException e) {
        throw new ProtocolException(304, "Could not write to file.");
      }
    } finally {
      if(input != null) {
        try{input.close();}catch(IOException ie){}
      }
      transfer.setInput((InputStream)null);
      transfer.setOutput(null);
    }
  }
  
  void setLeadingNewline(boolean b) {
    leadingNewline = b;
  }
  
  private static void writeBytes(OutputStream os, byte[] towrite) throws ProtocolException {
    writeBytesRange(os, towrite, 0, towrite.length);
  }
  
  /**
   * Any failure while writing, not just an IOException, is reported as error 304.
   */
  private static void writeBytesRange(OutputStream os, byte[] towrite, int off, int len) throws ProtocolException {
    try {
      os.write(towrite,off,len);
     } catch (Exception e) {
      throw new ProtocolException(e, 304, "Could not write to file.");
    }
  }
    
  private void writeMessage(OutputStream os) throws ProtocolException {
    // Headers are built even when they are not written, because building them sets the boundary
    // used below.
    String str = buildHeaders(rootPart);

    //write root part headers
    if(includeHeaders) {
      writeBytes(os, ByteUtil.stringToBytes(str));
    }
       
    //write parts
    if (parts.size() > 0) {
      // The layout is: optional root headers, optional CRLF, then "--boundary". Each part follows
      // as CRLF, headers, CRLF, body, CRLF, "--boundary", and "--\r\n" ends the message. With no
      // parts, only the headers are written.
      if(leadingNewline) {
        writeBytes(os,CRLF);
      }
      byte[] boundary = ByteUtil.stringToBytes("--" + getBoundary());
      writeBytes(os,boundary);
      //start the percentage calculations
      bytesWritten = 0;
      // Starting at 1 keeps the progress division in writePartStream from dividing by zero when
      // every part is empty.
      totalLength = 1;  // throw off the length so we can get to 100
      for (int i = 0; i < parts.size(); i++) {
        totalLength += getPartSize(i);
      }
      for (int i = 0; i < parts.size(); i++) {
        MimePart current = getPart(i);
        writeBytes(os,CRLF);
        writeBytes(os,ByteUtil.stringToBytes(buildHeaders(current)));
        writeBytes(os,CRLF);
        writePartTo(os,i);
        writeBytes(os,CRLF);
        writeBytes(os,boundary);
      }
      writeBytes(os,ByteUtil.stringToBytes("--\r\n"));
    }
  }

  public void performAction(int action) throws ProtocolException {
    runAction(action);
  }
  
  /**
   * Runs one action at a time: the busy check and the claim of currentAction happen together under
   * syncObject. The finally block always records lastAction and clears currentAction, even after a
   * failure. Every stream opened here is closed, and so is a caller's output stream, but a
   * caller's input stream is left open.
   */
  private void runAction(int action) throws ProtocolException {
    InputStream is;
    OutputStream out;
    synchronized (syncObject) {
      if(currentAction != ACTION_NONE) {
        throw new ProtocolException(284, "Busy performing current action.");
      }
      currentAction = action;
      is = null;
      out = null;
    }
    
    try {
      switch (action) {
      case ACTION_PARSEFILE:
        // The root data is saved before clearParts replaces the root part and is put back
        // afterwards. This keeps the file path available to transferPart and getRootBody.
        tempData = rootPart.data;
        String tempFile;
        // The root comment, encoded like the path, becomes the initial header bytes; an empty
        // comment makes parseInput read the headers from the file.
        if(encodingSettings.getPrimaryCharset().length()>0) {
          boundaryBytes = ByteCodec.encode(getRootComment(), encodingSettings.getPrimaryCharset());
          tempFile = ByteCodec.decodeCharset(tempData, encodingSettings.getPrimaryCharset());
        } else {
          boundaryBytes = ByteUtil.toBytes(getRootComment());
          tempFile = ByteUtil.bytesToString(tempData);
        }
        is = new BufferedInputStream(new FileInputStream(tempFile));
        clearParts();
        rootPart.data = tempData;
        parseInput(is, new File(tempFile).length());
      break;
      case ACTION_PARSEBYTES:
        tempData = rootPart.data;
        if(encodingSettings.getPrimaryCharset().length()>0) {
          boundaryBytes = ByteCodec.encode(getRootComment(), encodingSettings.getPrimaryCharset());
        } else {
          boundaryBytes = ByteUtil.toBytes(getRootComment());
        }
        is = new ByteArrayInputStream(rootPart.data);
        clearParts();
        rootPart.data = tempData;
        parseInput(is, tempData.length);
      break;
      case ACTION_SAVEFILE:
        // For a file write, the root data is taken as the output path.
        out = new BufferedOutputStream(new FileOutputStream(ByteUtil.bytesToString(rootPart.data)));
        writeMessage(out);
      break;
      case ACTION_SAVEBYTES:
        out = new ByteArrayOutputStream();
        writeMessage(out);
        // The written message replaces the root data, so getRootBody returns it.
        rootPart.data = ((ByteArrayOutputStream)out).toByteArray();
      break;
      case ACTION_CLEAR:
        clearParts();
      break;
      case ACTION_INPUTSTREAM:
        tempData = rootPart.data;
        if(encodingSettings.getPrimaryCharset().length()>0) {
          boundaryBytes = ByteCodec.encode(getRootComment(), encodingSettings.getPrimaryCharset());
        } else {
          boundaryBytes = ByteUtil.toBytes(getRootComment());
        }
        is = inputStream;
        clearParts();
        rootPart.data = tempData;
        // The stream's available() count serves as its length for progress and for single-part
        // body lengths.
        parseInput(is, is.available());
      break;
      case ACTION_SAVESTREAM:
       out = outputStream;
       writeMessage(out);
      break;
      case ACTION_NONE:
      default:
      break;
      }
    } catch (IOException e) {
      // Every IOException from opening or reading a source is reported as error 303.
      throw new ProtocolException(303, "Could not open file.");
    } finally {
      if (is != null && ACTION_INPUTSTREAM != action) {
        try{is.close();}catch(IOException ie){}
      }
      if (out != null) {
        try{out.close();}catch(IOException ie){}
      }
      is = null;
      out = null;
      lastAction = action;
      currentAction = ACTION_NONE;
    }
  }

  //Forward events to the listener
  public void onPartData(int index, String name, byte[] value) {
    // Index is the part's position in parts, or -1 for the root headers.
    if(listener != null) {
      listener.onData(index, name, value);
    }
  }
  public void onPartProgress(int status) {
    if(listener != null) {
      listener.onStatus(status);
    }
  }
  //Access to parts Vector
  public void addPart(MimePart current) {
    // No maxParts check happens here; parseInput's loop is what keeps the part count within the
    // limit.
    parts.add(current);
  }
  
}
