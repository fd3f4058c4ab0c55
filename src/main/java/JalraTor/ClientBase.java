package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Vector;

/**
 * The REST client base of the object store clients: the request is built from query parameters
 * and header entries, and an XML response body is read into responseParser, where the select
 * members move to an element by its path ("/a/b", with 1-based "[n]" steps) and the element
 * members read the element selected.
 */
public abstract class ClientBase extends RestClient {

  protected TextBuffer scratch = new TextBuffer();
  // The query parameters of the request being built, kept under the name the clients use.
  protected Vector requestHeaders = queryParams;
  // The header entries (HeaderEntry) that the request being built sends.
  protected Vector responseHeaders = new Vector();
  protected XmlResponseParser responseParser;
  // A byte order mark that some servers put before an XML body.
  protected byte[] responsePrefix = { (byte)0xEF, (byte)0xBB, (byte)0xBF };
  // Uploads read the local file, else pendingStream, else the content in memory.
  protected TextBuffer pendingText = localFile;
  protected InputStream pendingStream;
  protected long uploadedBytes;
  protected int fragmentSize;
  protected boolean inMultipart;
  protected boolean stateRestored;
  protected String lastStatus = "";
  protected TextBuffer contentLanguage = new TextBuffer();
  private boolean downloadMode;
  private String inputFile = "";
  private boolean inputStaged;
  private boolean maskSensitive = true;

  public ClientBase(Object listener, Object credentials) {
    super(listener, credentials);
    responseParser = new XmlResponseParser(this, credentials);
  }

  @Override
  public void reset() {
    super.reset();
    resetParser();
  }

  @Override
  protected String evaluateProperty(PropertyReader param) {
    return processConfig(param);
  }

  protected String processConfig(PropertyReader param) {
    if (param.isNamed("MaskSensitive")) {
      if (param.isGet()) return "" + maskSensitive;
      maskSensitive = param.getBoolValue();
    }
    else return super.evaluateProperty(param);
    return "";
  }

  public String getContentLanguage() { return contentLanguage.getText(); }
  public void setContentLanguage(String value) { contentLanguage.setText(value); }
  /**
   * Whether a listing that goes on over several pages keeps the items of the earlier pages.
   */
  public void setRecursive(boolean append) { appendResults = append; }

  public int getFragmentSize() { return fragmentSize; }
  public void setFragmentSize(int value) { fragmentSize = value; }

  // Checks and names

  protected void checkRequired(String value, String message) { requireValue(value, message); }
  protected void checkName(String value, String message, boolean trim) { requireId(value, message, trim); }
  protected void splitInto(String text, String separator, StringList list) { splitList(text, separator, list); }
  protected int compareStart(String a, String b, int length) { return comparePrefix(a, b, length); }
  protected int indexOfName(Vector params, String name) { return findQueryIndex(params, name); }
  protected String statusOf(String statusLine) { return getStatusCode(statusLine); }
  protected String currentStatus() { return getStatusLine(); }
  protected int parseIntValue(String text) { return (int)parseLong(text); }
  protected long parseLongValue(String text) { return parseLong(text); }
  protected long fileLength(String path) { return getFileSize(path); }

  protected void methodName(int method, TextBuffer result) {
    result.setText(method > 0 && method < METHODS.length && METHODS[method] != null ? METHODS[method] : "");
  }

  // Parameters and headers of the request

  protected void addPair(Vector params, String name, String value, boolean replace) { putParam(params, name, value, replace); }
  protected void addHeader(String name, String value) { if (lengthOf(name) > 0) putParam(responseHeaders, name, value, false); }

  protected void addHeaderIfSet(String name, String value) {
    if (lengthOf(value) > 0) addHeader(name, value);
  }

  protected void addQueryParamIfSet(String name, String value) {
    if (lengthOf(value) > 0) addQueryParam(name, value);
  }

  protected void addQueryParamInt(String name, int value) { addQueryParam(name, "" + value); }

  protected void addQueryParamIntIf(boolean condition, String name, int value) {
    if (condition) addQueryParamInt(name, value);
  }

  protected void addQueryParamTextIf(boolean condition, String name, String value) {
    if (condition) addQueryParam(name, value);
  }

  /**
   * The Range header of a download that goes on from resumeOffset; empty for a whole one.
   */
  protected void buildRange(TextBuffer range) {
    range.setText(resumeOffset > 0L ? "bytes=" + resumeOffset + "-" : "");
  }

  protected void setRequestBody(InputStream body) {
    try {
      setPostData(body.readAllBytes());
    }
    catch (IOException ex) {
      throw new ProtocolException(ex, "Unable to read the request body: " + ex.getMessage());
    }
  }

  // Sending

  protected void sendHttp(String path, int method, String body) {
    byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    sendRequest(path, method, bytes, bytes.length, true);
  }

  protected void sendDownload(String path, int method, String body, boolean closeAfter) {
    byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    sendRequest(path, method, bytes, bytes.length, closeAfter);
  }

  /**
   * Sends path with the body; the clients override this to sign the request and build its URL,
   * then send it through executeRequest.
   */
  protected void sendRequest(String path, int method, byte[] bytes, int length, boolean closeAfter) {
    setUrl(path);
    setPostData(bytes, 0, length < 0 ? bytes.length : length);
    executeRequest(method, closeAfter);
  }

  /**
   * Sends the request that is set up; a failed status goes to throwErrorResponse. A file made the
   * body serves this request only. The body of a response that is not downloaded is read into
   * responseParser when it is XML.
   */
  protected void executeRequest(int method, boolean closeAfter) {
    if (contentLanguage.length() > 0) addRequestHeader("Content-Language", contentLanguage.getText());
    try {
      sendHttpRequest(method, true);
    }
    finally {
      lastStatus = getStatusLine();
      endUpload();
    }
    if (!downloadMode) {
      TextBuffer body = new TextBuffer();
      getResponseText(body);
      processResponseText(body);
    }
    if (closeAfter && !inMultipart) disconnect();
  }

  @Override
  protected void processError(TextBuffer errorMessage) {
    throwErrorResponse(errorMessage);
    throw new DriverException2(600, getStatusLine() + ": " + errorMessage.getText());
  }

  /**
   * Throws the error that an error response body describes; returns when it describes none.
   */
  protected abstract void throwErrorResponse(TextBuffer data);

  protected void cleanupRequest() {
    clearRequestParams();
    responseHeaders.clear();
    cleanup();
  }

  public void resetRequestInputs() {
    pendingStream = null;
    resumeOffset = 0L;
  }

  // Downloads

  protected void setDownloadMode(boolean download) { downloadMode = download; }

  protected void setStreamMode(boolean resumable) {
    if (downloadMode) prepareDownload(resumable, -1L);
  }

  protected void prepareResponse(boolean toTarget, long size, boolean binary) {
    setTransferOptions(toTarget, size, binary);
    downloadMode = toTarget || binary;
  }

  protected void readResponseBody(TextBuffer content, boolean toTarget) { readResponse(content, toTarget); }

  protected void resetTransfer() {
    endDownload();
    downloadMode = false;
  }

  // Reading the XML response

  protected void resetParser() {
    responseParser.reset();
  }

  protected boolean hasResponseText() {
    return getResponseBytes().length > 0;
  }

  protected void processResponseText(TextBuffer text) {
    resetParser();
    String xml = text.getText().trim();
    if (xml.startsWith("\uFEFF")) xml = xml.substring(1);
    if (xml.startsWith("<")) responseParser.loadString(xml);
  }

  protected void selectPath(String path) { responseParser.setXPath(path); }
  protected boolean hasPath(String path) { return responseParser.hasXPath(path); }
  protected boolean selectIfExists(String path) { return responseParser.tryXPath(path); }
  protected boolean selectSubPath(String path, String subPath) { return selectIfExists(path + subPath); }
  protected boolean hasSubPath(String path, String subPath) { return hasPath(path + subPath); }
  protected void selectIndexedPath(String path, int index, String subPath) { selectPath(path + "/[" + index + "]" + subPath); }
  protected void selectChildAt(String path, int index) { selectIndexedPath(path, index, ""); }
  protected int childCount() { return responseParser.getChildCount(); }
  protected String elementName() { return responseParser.getCurrentName(); }
  protected String elementText() { return responseParser.getText(); }
  protected boolean elementBool() { return compareNoCase("true", elementText()) == 0; }
  protected int elementInt() { return parseIntValue(elementText()); }
  protected long elementLong() { return parseLong(elementText()); }

  protected boolean readPathInto(String path, TextBuffer value) {
    if (!hasPath(path)) return false;
    responseParser.readValue(path, value);
    return true;
  }

  protected String responseHeader(String name) { return getResponseHeader(name); }

  public Vector getResponseHeaderList() {
    Vector headers = new Vector();
    for (String line : getResponseHeaderText().split("\r\n")) {
      int colon = line.indexOf(':');
      if (colon > 0) headers.add(new HeaderField(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
    }
    return headers;
  }

  // Uploads

  /**
   * Readies the upload input: the local file, else pendingStream staged in a temp file, else the
   * content in memory.
   */
  protected void prepareInput() {
    closeInput();
    inputFile = pendingText.getText();
    if (inputFile.length() == 0 && pendingStream != null) {
      TextBuffer temp = new TextBuffer();
      createTempFileName(temp);
      writeTempFile(temp.getText(), true, new TextBuffer(), pendingStream);
      inputFile = temp.getText();
      inputStaged = true;
    }
  }

  protected long inputLength(TextBuffer content) {
    return inputFile.length() > 0 ? getFileSize(inputFile) : content.length();
  }

  /**
   * Whether the next request's body is the content in memory; otherwise the temp file, else the
   * input file, is made the body of the next request.
   */
  protected boolean isPayloadInMemory(String tempPath) {
    String file = lengthOf(tempPath) > 0 ? tempPath : inputFile;
    if (file.length() == 0) return true;
    loadFile(file);
    return false;
  }

  protected void closeInput() {
    if (inputStaged) deleteTempFile(inputFile);
    inputStaged = false;
    inputFile = "";
    endUpload();
  }

  /**
   * Sends total bytes of the input, a part of fragmentSize bytes at a time from uploadedBytes
   * on, through uploadChunk, which moves uploadedBytes past what the server took; onProgress is
   * told after each part.
   */
  protected void uploadInParts(long total, TextBuffer content, String path) {
    setChunkSize(fragmentSize);
    resumeOffset = uploadedBytes;
    uploadInChunks(total, content, lengthOf(path) > 0 ? path : inputFile, (chunk, end) -> {
      uploadChunk(chunk, end);
      resumeOffset = uploadedBytes;
      boolean[] goOn = { true };
      onProgress((int)(uploadedBytes * 100L / total), 0, goOn);
      if (!goOn[0]) throw new DriverException2(601, "The upload was stopped by the listener.");
    });
  }

  protected abstract void uploadChunk(TextBuffer data, long size);

  /**
   * Reports how far an upload in parts has come, in percent; clearing continueFlag stops it.
   */
  public abstract void onProgress(int percent, int flags, boolean[] continueFlag);

  /**
   * The digest of data, else of the file, else of the upload input: base64 when asBase64 is set,
   * otherwise lowercase hex.
   */
  protected void computeDigest(String algorithm, String file, TextBuffer data, TextBuffer content,
      boolean base64Content, boolean asBase64, TextBuffer result) {
    byte[] bytes;
    if (data != null) bytes = data.getBytes();
    else if (lengthOf(file) > 0) bytes = readFileRange(file, 0L, -1L);
    else if (inputFile.length() > 0) bytes = readFileRange(inputFile, 0L, -1L);
    else bytes = content.getBytes();
    if (base64Content) bytes = Base64.getMimeDecoder().decode(bytes);
    byte[] digest;
    try {
      digest = MessageDigest.getInstance("sha256".equalsIgnoreCase(algorithm) ? "SHA-256" : algorithm).digest(bytes);
    }
    catch (GeneralSecurityException ex) {
      throw new ProtocolException(ex, "Unsupported digest algorithm: " + algorithm);
    }
    if (asBase64) {
      result.setText(Base64.getEncoder().encodeToString(digest));
      return;
    }
    StringBuilder hex = new StringBuilder();
    for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
    result.setText(hex.toString());
  }

  // Encryption of uploads: no setting turns it on

  protected boolean isEncryptionEnabled() { return false; }

  protected void encryptToFile(String path, boolean overwrite, TextBuffer content, InputStream stream) {
    throw new DriverException2(601, "Encryption of uploads is not supported.");
  }

  // Logging

  protected boolean isMaskingEnabled() { return maskSensitive; }

  /**
   * The message as it may be logged; the clients override this to hide their secrets.
   */
  protected String maskSecrets(String message) { return message; }

  protected void logDetail(String message, String logType) { logMessage(maskSecrets(message), logType); }
  protected void logInfo(String message) { logDetail(message, "Info"); }
  protected void addWarning(int code, String message) { reportWarning(message); }

  /**
   * Called as each listed item has been reported; a listener that closed the client meanwhile
   * ends the listing.
   */
  protected void notifyItem() {
    if (isClosed()) throw new DriverException2(601, "The listing was stopped: the client is closed.");
  }
}
