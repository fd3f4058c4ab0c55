package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Vector;
import java.util.function.BiConsumer;

/**
 * The REST client base: builds a request from a path, the query parameters and a body, sends it
 * through an HttpEngine and keeps the response status, headers and body. Subclasses override
 * executeRequest, processError and cleanup to add their own URL building and error mapping.
 */
public class RestClient {

  // Index is the method number the clients pass: 1 GET, 2 POST, 3 HEAD, 5 PUT, 6 DELETE, 7 PATCH.
  protected static final String[] METHODS = { null, "GET", "POST", "HEAD", null, "PUT", "DELETE", "PATCH" };

  protected Object executor;
  protected Object connection;
  protected Vector queryParams = new Vector();
  // Parameters that addQuery collects for the request being built; cleared once it is done.
  protected Vector extraParams = new Vector();
  protected boolean keepParams;

  // Transfers: downloads go to localFile, else to outputStream, else stay in memory; uploads read
  // inputStream. A positive resumeOffset continues a transfer where an earlier one stopped.
  protected TextBuffer localFile = new TextBuffer();
  protected InputStream inputStream;
  protected OutputStream outputStream;
  protected long resumeOffset;
  protected boolean chunkedUpload;
  protected int partSize = -1;
  protected boolean appendResults;
  // Whether an upload replaces a file that already stands under its name.
  protected boolean overwrite;

  private final HttpEngine engine = new HttpEngine();
  private final ByteArrayOutputStream response = new ByteArrayOutputStream();
  private String url = "";
  private String contentType = "";
  private String otherHeaders = "";
  private String accessToken = "";
  private byte[] postData = new byte[0];
  private int statusCode;
  private int timeout;
  private OutputStream download;
  private boolean downloadOpened;
  private boolean binaryResponse;
  private String uploadSource = "";
  private long uploadLength = -1L;
  private int writeStreamMode = 1;

  public RestClient(Object executor, Object connection) {
    this.executor = executor;
    this.connection = connection;
  }

  public void reset() {
    queryParams.clear();
    keepParams = false;
    contentType = "";
    otherHeaders = "";
    postData = new byte[0];
    setAccessToken("");
    setTimeout(0);
    cleanup();
  }

  /**
   * Reads ("Name") or sets ("Name=Value") a configuration setting of the client.
   */
  public String config(String setting) {
    return evaluateProperty(new PropertyReader(setting));
  }

  protected String evaluateProperty(PropertyReader property) throws ProtocolException {
    if (property.isNamed("LogLevel")) {
      if (property.isGet()) return "" + getLogLevel();
      setLogLevel(property.getIntValue());
      return "";
    }
    throw new ProtocolException(201, "Unknown configuration setting: " + property.getName());
  }

  protected void serializeTo(TextBuffer buffer) {
  }

  public String getUrl() { return url; }
  public void setUrl(String url) { this.url = url == null ? "" : url; }
  public String getContentType() { return contentType; }
  public void setContentType(String contentType) { this.contentType = contentType == null ? "" : contentType; }
  public String getOtherHeaders() { return otherHeaders; }
  public void setOtherHeaders(String otherHeaders) { this.otherHeaders = otherHeaders == null ? "" : otherHeaders; }
  public void setTimeout(int seconds) {
    timeout = seconds;
    engine.setTimeout(seconds);
  }

  public int getConnectionTimeout() { return timeout; }

  public String getUrlHost() {
    String host = URI.create(url).getHost();
    return host == null ? "" : host;
  }

  /**
   * The port of the URL, else the default port of its scheme.
   */
  public int getUrlPort() {
    URI uri = URI.create(url);
    if (uri.getPort() > 0) return uri.getPort();
    return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
  }

  public String getRemoteHost() { return getUrlHost(); }
  public int getRemotePort() { return getUrlPort(); }

  public void setAccessToken(String token) {
    accessToken = token == null ? "" : token;
    engine.setAuthorization(lengthOf(token) == 0 ? "" : "Bearer " + token);
  }

  public String getAccessToken() { return accessToken; }
  public void setUserAgent(String agent) { engine.config("UserAgent=" + (agent == null ? "" : agent)); }
  public String getUserAgent() { return engine.config("UserAgent"); }
  public String getAuthorization() { return engine.getAuthorization(); }
  public void setAuthorization(String authorization) { engine.setAuthorization(authorization); }
  public String getUserHeaders() { return getOtherHeaders(); }
  public void setExtraHeaders(String headers) { setOtherHeaders(headers); }

  protected void addRequestHeader(String name, String value) {
    String lines = otherHeaders.length() == 0 || otherHeaders.endsWith("\r\n") ? otherHeaders : otherHeaders + "\r\n";
    setOtherHeaders(lines + name + ": " + value + "\r\n");
  }

  // The names WebHdfsConnection gives these settings, which it overrides with its own properties.
  public String getBasePath() { return getUrl(); }
  public void setBasePath(String url) { setUrl(url); }
  public String getToken() { return getAccessToken(); }
  public void setToken(String token) { setAccessToken(token); }
  public String getUserName() { return getHttpUser(); }
  public void setUserName(String user) { setHttpUser(user); }
  public String getPassword() { return getHttpPassword(); }
  public void setPassword(String password) { setHttpPassword(password); }
  public int getAuthMechanism() { return getAuthScheme(); }
  public void setAuthMechanism(int scheme) { setAuthScheme(scheme); }
  protected void setMode(int scheme) { setAuthScheme(scheme); }
  protected void setMethod(int method) { engine.setHttpMethod(METHODS[method]); }

  /**
   * How the next requests follow a redirect: 0 never, 1 always, 2 only to the same scheme.
   */
  protected void setState(int followRedirects) { engine.setFollowRedirects(followRedirects); }

  /**
   * A "Name=Value" setting of the HTTP engine.
   */
  protected String addOption(String setting) { return engine.config(setting); }

  public int getAuthScheme() { return engine.getAuthScheme(); }
  public void setAuthScheme(int scheme) { engine.setAuthScheme(scheme); }
  public String getHttpUser() { return engine.getUser(); }
  public void setHttpUser(String user) { engine.setUser(user); }
  public void setUser(String user) { setHttpUser(user); }
  public void setFollowRedirects(int followRedirects) { setState(followRedirects); }
  public String getHttpPassword() { return engine.getPassword(); }
  public void setHttpPassword(String password) { engine.setPassword(password); }

  public byte[] getPostData() { return postData; }

  public void setPostData(byte[] data) {
    if (data == null) postData = new byte[0];
    else setPostData(data, 0, data.length);
  }

  protected void setPostData(byte[] data, int offset, int length) {
    postData = new byte[length];
    System.arraycopy(data, offset, postData, 0, length);
  }

  // Query parameters

  public void addQueryParam(String name, String value) {
    putParam(queryParams, name, value, false);
  }

  protected void addQuery(String name, String value) { putParam(extraParams, name, value, false); }
  protected void addQueryPair(String name, String value) { addQueryParam(name, value); }
  protected void addQueryInt(String name, int value) { addQueryParam(name, "" + value); }
  protected void addQueryLong(String name, long value) { addQueryParam(name, "" + value); }

  /**
   * Adds a name and value to a parameter list; with replace set, an entry of that name that is
   * already there takes the value instead.
   */
  protected void putParam(Vector params, String name, String value, boolean replace) {
    int i = replace ? findQueryIndex(params, name) : -1;
    if (i > -1) ((HeaderEntry)params.get(i)).setValue(value == null ? "" : value);
    else params.add(new HeaderEntry(name, value == null ? "" : value));
  }

  protected void addQueryList(Vector params, String name, String value, boolean replace) {
    putParam(params, name, value, replace);
  }

  protected int findQueryIndex(Vector params, String name) {
    for (int i = 0; i < params.size(); i++) {
      if (compareText(((HeaderEntry)params.get(i)).getName(), name) == 0) return i;
    }
    return -1;
  }

  protected boolean containsName(Vector params, String name) {
    return findQueryIndex(params, name) > -1;
  }

  protected void clearRequestParams() {
    queryParams.clear();
  }

  // Text helpers

  protected int lengthOf(String text) {
    return text == null ? 0 : text.length();
  }

  protected int compareText(String a, String b) {
    return (a == null ? "" : a).compareTo(b == null ? "" : b);
  }

  protected int compareNoCase(String a, String b) {
    return (a == null ? "" : a).compareToIgnoreCase(b == null ? "" : b);
  }

  protected int compareValues(String a, String b) { return compareText(a, b); }
  protected int compareTextIgnoreCase(String a, String b) { return compareNoCase(a, b); }

  /**
   * Compares the first length characters of two strings.
   */
  protected int comparePrefix(String a, String b, int length) {
    String x = a == null ? "" : a;
    String y = b == null ? "" : b;
    return compareText(x.substring(0, Math.min(length, x.length())), y.substring(0, Math.min(length, y.length())));
  }

  protected int findIndex(String a, String b, int length) { return comparePrefix(a, b, length); }

  protected boolean hasFlag(int mask, int flag) {
    return (mask & flag) != 0;
  }

  /**
   * Throws error 202 with the message when the value is empty; with trim set, a value of only
   * spaces counts as empty too.
   */
  protected void requireId(String value, String message, boolean trim) {
    if (lengthOf(trim && value != null ? value.trim() : value) == 0) throw new ProtocolException(202, message);
  }

  protected void requireValue(String value, String message) { requireId(value, message, false); }
  protected void requireNonEmpty(String value, String message) { requireId(value, message, false); }
  protected void normalizeCheck(String value, String message, boolean trim) { requireId(value, message, trim); }

  /**
   * Splits text at each separator into list, trimming the items and leaving out empty ones.
   */
  protected void splitList(String text, String separator, StringList list) {
    list.clear();
    if (lengthOf(text) == 0) return;
    int start = 0;
    while (start <= text.length()) {
      int end = text.indexOf(separator, start);
      if (end < 0 || separator.length() == 0) end = text.length();
      String item = text.substring(start, end).trim();
      if (item.length() > 0) list.add(item);
      start = end + separator.length();
    }
  }

  protected void splitCommas(String text, String separator, StringList list) { splitList(text, separator, list); }

  protected void joinList(StringList list, String separator, TextBuffer result) {
    result.clear();
    for (int i = 0; i < list.size(); i++) {
      if (i > 0) result.appendText(separator);
      result.appendText(list.get(i));
    }
  }

  /**
   * The items of a separated list, trimmed and without empty ones, joined again.
   */
  protected void normalizeList(String text, String separator, TextBuffer result) {
    StringList list = new StringList();
    splitList(text, separator, list);
    joinList(list, separator, result);
  }

  // Temp files that stage an upload

  protected void createTempFileName(TextBuffer result) {
    try {
      File file = File.createTempFile("upload", ".tmp");
      file.deleteOnExit();
      result.set(file.getAbsolutePath());
    }
    catch (IOException ex) {
      throw new ProtocolException(ex, "Unable to create a temp file: " + ex.getMessage());
    }
  }

  protected void createTempFilePath(TextBuffer result) { createTempFileName(result); }

  protected long getFileSize(String path) {
    return new File(path).length();
  }

  protected long readUploadedBytes(String path) { return getFileSize(path); }

  protected void deleteTempFile(String path) {
    if (lengthOf(path) > 0) new File(path).delete();
  }

  protected long parseLong(String text) {
    try {
      return lengthOf(text) == 0 ? 0L : Long.parseLong(text.trim());
    }
    catch (NumberFormatException ex) {
      return 0L;
    }
  }

  protected int getLength(String text) { return lengthOf(text); }
  protected int textLength(String text) { return lengthOf(text); }
  protected int compareCase(String a, String b) { return compareText(a, b); }
  protected int compareIgnoreCase(String a, String b) { return compareNoCase(a, b); }

  /**
   * The method number for an HTTP method name, or defaultMethod when the name is empty.
   */
  protected int parseHttpMethod(String name, int defaultMethod) {
    if (lengthOf(name) == 0) return defaultMethod;
    for (int i = 0; i < METHODS.length; i++) {
      if (METHODS[i] != null && METHODS[i].equalsIgnoreCase(name.trim())) return i;
    }
    return 0;
  }

  protected int parseMethod(String name, int defaultMethod) { return parseHttpMethod(name, defaultMethod); }

  // Requests

  public void get(String url) {
    setUrl(url);
    sendHttpRequest(1, true);
  }

  public void post(String url) {
    setUrl(url);
    sendHttpRequest(2, true);
  }

  public void put(String url) {
    setUrl(url);
    sendHttpRequest(5, true);
  }

  public void send(int method) { sendHttpRequest(method, true); }
  public void clearRequest() { reset(); }
  public void setRequestBody(byte[] data) { setPostData(data); }
  public void disconnect() { engine.dispose(); }

  // Firewall and proxy that the requests go through

  protected FirewallSettings firewallSettings;
  protected ProxySettings proxySettings;

  public FirewallSettings getFirewall() { return firewallSettings; }

  public void setFirewall(FirewallSettings firewall) {
    firewallSettings = firewall;
    engine.setFirewallType(firewall.getType());
    engine.setFirewallHost(firewall.getHost());
    engine.setFirewallPort(firewall.getPort());
    engine.setFirewallUser(firewall.getUser());
    engine.setFirewallPassword(firewall.getPassword());
    engine.setFirewallAutoDetect(firewall.isAutoDetect());
  }

  public ProxySettings getProxy() { return proxySettings; }

  public void setProxy(ProxySettings proxy) {
    proxySettings = proxy;
    engine.setProxy(proxy.getServer(), proxy.getPort());
    engine.setProxyAuthScheme(proxy.getAuthScheme());
    engine.setProxyUser(proxy.getUser());
    engine.setProxyPassword(proxy.getPassword());
    engine.setProxyAutoDetect(proxy.isAutoDetect());
  }

  protected void sendRequest(String requestPath, int method, String body) {
    byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    executeRequest(requestPath, method, bytes, bytes.length, true);
  }

  protected void request(String requestPath, int method, String body) { sendRequest(requestPath, method, body); }
  protected void executeRequest(String requestPath, int method, String body) { sendRequest(requestPath, method, body); }

  protected void performRequest(String requestPath, int method, String body, boolean requireSuccess) {
    byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    executeRequest(requestPath, method, bytes, bytes.length, requireSuccess);
  }

  protected void send(String requestPath, int method, String body, boolean requireSuccess) {
    performRequest(requestPath, method, body, requireSuccess);
  }

  protected void executeRequest(String requestPath, int method, String body, boolean requireSuccess) {
    performRequest(requestPath, method, body, requireSuccess);
  }

  protected void executeRequest(String requestPath, int method, byte[] content, int size, boolean requireSuccess) {
    try {
      setUrl(requestPath);
      setPostData(content, 0, size < 0 ? content.length : size);
      sendHttpRequest(method, requireSuccess);
    }
    finally {
      if (!keepParams) clearRequestParams();
      endRequest();
      cleanup();
    }
  }

  protected void setRequestTarget(String url) { setUrl(url); }
  protected void writeBody(byte[] data, int offset, int length) { setPostData(data, offset, length); }
  protected void sendInternal(int method, boolean requireSuccess) { sendHttpRequest(method, requireSuccess); }
  protected void sendRequest(int method, boolean requireSuccess) { sendHttpRequest(method, requireSuccess); }

  /**
   * Sends the request to the current URL. A failed status hands the response body to processError
   * when requireSuccess is set; a JSON body is otherwise handed to serializeTo.
   */
  protected void sendHttpRequest(int method, boolean requireSuccess) {
    String verb = method > 0 && method < METHODS.length ? METHODS[method] : null;
    if (verb == null) throw new ProtocolException(202, "Unsupported HTTP method: " + method);
    response.reset();
    statusCode = 0;
    quicHeaders.setLength(0);
    bytesReceived = 0L;
    engine.setContentType(contentType);
    engine.setOtherHeaders(otherHeaders);
    engine.setPostData(writeStreamMode != 0 && uploadSource.length() > 0 ? readFileRange(uploadSource, 0L, uploadLength) : postData);
    engine.setOutputStream(download != null ? download : response);
    engine.setHttpMethod(verb);
    try {
      if (method == 1) engine.get(url);
      else if (method == 3) engine.head(url);
      else if (method == 5) engine.put(url);
      else if (method == 6) engine.delete(url);
      else engine.post(url);
      statusCode = parseStatus(engine.getStatusLine());
    }
    catch (ConnectorException ex) {
      statusCode = parseStatus(engine.getStatusLine());
      if (statusCode < 300) throw new ProtocolException(ex, ex.getMessage());
      if (requireSuccess) {
        TextBuffer message = new TextBuffer();
        message.set(response.toByteArray());
        processError(message);
        return;
      }
    }
    if (!binaryResponse && (contentType.contains("application/json") || getResponseHeader("Content-Type").contains("application/json"))) {
      TextBuffer body = new TextBuffer();
      body.set(response.toByteArray());
      serializeTo(body);
    }
  }

  private static int parseStatus(String statusLine) {
    String code = getStatusCode(statusLine);
    try {
      return code.length() > 0 ? Integer.parseInt(code) : 0;
    }
    catch (NumberFormatException ex) {
      return 0;
    }
  }

  /**
   * The status code that a status line such as "HTTP/1.1 404 Not Found" holds; empty when none.
   */
  protected static String getStatusCode(String statusLine) {
    String[] parts = statusLine == null ? new String[0] : statusLine.split(" ");
    return parts.length > 1 ? parts[1] : "";
  }

  protected void processError(TextBuffer errorMessage) {
    throw new ProtocolException(600, "HTTP " + statusCode + ": " + errorMessage.getText());
  }

  /**
   * Drops the body of the request just sent.
   */
  protected void endRequest() {
    postData = new byte[0];
  }

  /**
   * Clears the per-request state once a request is done; the response stays readable.
   */
  protected void cleanup() {
    url = "";
    extraParams.clear();
  }

  protected void resetTransient() { cleanup(); }
  protected void finishRequest() { cleanup(); }

  // Downloads

  /**
   * Ends any download still open, so the next response goes to memory until prepareDownload.
   */
  protected void beginDownload() {
    endDownload();
  }

  protected void openStream(boolean resumable) { beginDownload(); }

  /**
   * Sends the body of the next response to localFile, or else to outputStream. A resumable
   * download with a positive resumeOffset appends to the local file; otherwise the file is
   * written anew. size is the length the server announced, -1 when unknown.
   */
  protected void prepareDownload(boolean resumable, long size) {
    endDownload();
    binaryResponse = true;
    if (localFile.length() > 0) {
      try {
        download = new FileOutputStream(localFile.getText(), resumable && resumeOffset > 0L);
        downloadOpened = true;
      }
      catch (IOException ex) {
        throw new ProtocolException(ex, "Unable to open the local file " + localFile.getText() + ": " + ex.getMessage());
      }
    }
    else if (outputStream != null) {
      download = outputStream;
    }
  }

  /**
   * Readies the next response: a download goes to the local file or stream, anything else to
   * memory, where binary leaves a JSON body unparsed.
   */
  protected void setTransferOptions(boolean toTarget, long size, boolean binary) {
    if (toTarget) prepareDownload(false, size);
    else endDownload();
    binaryResponse = binary || toTarget;
  }

  protected void configureRequest(boolean toTarget, long size, boolean binary) { setTransferOptions(toTarget, size, binary); }

  protected void setBinaryResponse(boolean binary) { binaryResponse = binary; }
  protected void setStreaming(boolean binary) { setBinaryResponse(binary); }
  protected void setBufferedRead(boolean resumable) { prepareDownload(resumable, -1L); }
  protected void endBufferedRead() { endDownload(); }

  /**
   * Flushes the download target, closing it when it is a file opened here.
   */
  protected void endDownload() {
    OutputStream target = download;
    boolean opened = downloadOpened;
    download = null;
    downloadOpened = false;
    binaryResponse = false;
    if (target == null) return;
    try {
      if (opened) target.close();
      else target.flush();
    }
    catch (IOException ex) {
      throw new ProtocolException(ex, "Unable to write the downloaded data: " + ex.getMessage());
    }
  }

  protected void closeUpload() { endDownload(); }

  /**
   * Copies the body of the last response into content, unless a download wrote it to localFile or
   * outputStream instead.
   */
  protected void readResponse(TextBuffer content, boolean toTarget) {
    if (toTarget && (localFile.length() > 0 || outputStream != null)) content.clear();
    else content.set(response.toByteArray());
  }

  protected void readResponse(BinaryBuffer content, boolean toTarget) {
    content.clear();
    if (!toTarget || (localFile.length() == 0 && outputStream == null)) content.appendBytes(response.toByteArray());
  }

  protected void readDownload(TextBuffer content) { readResponse(content, true); }
  protected void sendBody(BinaryBuffer content, boolean toTarget) { readResponse(content, toTarget); }

  // Uploads

  // Chunk length when the server names none; a multiple of 256 KiB, as resumable uploads ask.
  private static final int DEFAULT_PART_SIZE = 8 * 1024 * 1024;

  /**
   * Forgets the file of an earlier upload, so request bodies come from memory again.
   */
  protected void beginUpload() { endUpload(); }

  protected void prepareRequest() { beginUpload(); }

  /**
   * Whether an upload goes in parts that can be resumed, and the length of each part (0 or less
   * for the default).
   */
  protected void setChunkedUpload(boolean chunked) { chunkedUpload = chunked; }
  protected void setChunkSize(int size) { partSize = size; }

  protected void endUpload() {
    uploadSource = "";
    uploadLength = -1L;
  }

  /**
   * 0 sends the request body from memory; otherwise a file made the body by loadFile is sent.
   */
  protected int getWriteStreamMode() { return writeStreamMode; }
  protected void setWriteStreamMode(int mode) { writeStreamMode = mode; }
  protected boolean isChunked() { return writeStreamMode != 0; }
  protected void finishBody(boolean chunked) { setWriteStreamMode(chunked ? 1 : 0); }

  /**
   * How many bytes of the upload file the next request sends; -1 sends all of it.
   */
  protected void setUploadLength(long length) { uploadLength = length; }
  protected void setContentLength(long length) { setUploadLength(length); }

  /**
   * The position of the upload stream, kept so that the whole stream can be read again after its
   * parts are sent: a file stream's channel position, else 0 at a mark; -1 when it cannot go back.
   */
  protected long computeOffset() {
    try {
      if (inputStream instanceof FileInputStream) return ((FileInputStream)inputStream).getChannel().position();
      if (inputStream != null && inputStream.markSupported()) {
        inputStream.mark(Integer.MAX_VALUE);
        return 0L;
      }
      return -1L;
    }
    catch (IOException ex) {
      throw new ProtocolException(ex, "Unable to read the stream position: " + ex.getMessage());
    }
  }

  protected void applyOffset(long offset) {
    if (offset < 0L || inputStream == null) return;
    try {
      if (inputStream instanceof FileInputStream) ((FileInputStream)inputStream).getChannel().position(offset);
      else inputStream.reset();
    }
    catch (IOException ex) {
      throw new ProtocolException(ex, "Unable to return to the stream position: " + ex.getMessage());
    }
  }

  /**
   * The size of an upload: the local file when one is named, else the content in memory.
   */
  protected long getContentLength(TextBuffer content) {
    return localFile.length() > 0 ? getFileSize(localFile.getText()) : content.length();
  }

  protected long getSourceSize(BinaryBuffer content) {
    return localFile.length() > 0 ? getFileSize(localFile.getText()) : content.length();
  }

  /**
   * Content in memory or from a stream is staged in a temp file first; a local file is sent as
   * it stands.
   */
  protected boolean useTempFile() { return localFile.length() == 0; }
  protected boolean isStreamReady() { return useTempFile(); }

  /**
   * Writes the stream, else the content, to the file; overwrite replaces what the file held.
   */
  protected void writeTempFile(String path, boolean overwrite, TextBuffer content, InputStream stream) {
    writeFile(path, overwrite, content.getBytes(), content.length(), stream);
  }

  protected void sendMultipart(String path, boolean overwrite, BinaryBuffer content, InputStream stream) {
    writeFile(path, overwrite, content.getBytes(), content.length(), stream);
  }

  private void writeFile(String path, boolean overwrite, byte[] content, int length, InputStream stream) {
    try (OutputStream out = new FileOutputStream(path, !overwrite)) {
      if (stream == null) {
        out.write(content, 0, length);
        return;
      }
      byte[] buffer = new byte[8192];
      int n;
      while ((n = stream.read(buffer)) > 0) out.write(buffer, 0, n);
    }
    catch (IOException ex) {
      throw new ProtocolException(ex, "Unable to write " + path + ": " + ex.getMessage());
    }
  }

  /**
   * The local file that the next downloads write to and that uploads read when given no file.
   */
  protected void applyLocalFile(TextBuffer file) { localFile.set(file.getText()); }

  /**
   * Makes the file, else the local file, the body of the next requests; true when there is no
   * file, so the body comes from memory.
   */
  protected boolean loadFile(String path) {
    uploadSource = lengthOf(path) > 0 ? path : localFile.getText();
    return uploadSource.length() == 0;
  }

  protected void writeTempFileBytes(String path) { loadFile(path); }

  /**
   * length bytes of the file from offset; a negative length reads to its end.
   */
  protected byte[] readFileRange(String path, long offset, long length) {
    try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
      long n = length < 0L ? file.length() - offset : Math.min(length, file.length() - offset);
      byte[] bytes = new byte[(int)Math.max(0L, n)];
      file.seek(offset);
      file.readFully(bytes);
      return bytes;
    }
    catch (IOException ex) {
      throw new ProtocolException(ex, "Unable to read " + path + ": " + ex.getMessage());
    }
  }

  /**
   * Sends total bytes of the file (else the local file, else the content) from resumeOffset on, a
   * part at a time, through the client's chunk step, which is given the part and where it ends and
   * moves resumeOffset past what the server took.
   */
  protected void uploadInChunks(long total, TextBuffer content, String path, BiConsumer<TextBuffer, Long> uploadChunk) {
    String file = lengthOf(path) > 0 ? path : localFile.getText();
    while (resumeOffset < total) {
      long offset = resumeOffset;
      TextBuffer chunk = new TextBuffer();
      chunk.set(readPart(file, content.getBytes(), total, offset));
      uploadChunk.accept(chunk, offset + chunk.length());
      if (resumeOffset == offset) throw new ProtocolException(600, "The upload made no progress at byte " + offset + ".");
    }
  }

  /**
   * The same, with each part given to the chunk step with the total.
   */
  protected void uploadPart(long total, BinaryBuffer content, String path, BiConsumer<BinaryBuffer, Long> uploadChunk) {
    String file = lengthOf(path) > 0 ? path : localFile.getText();
    while (resumeOffset < total) {
      long offset = resumeOffset;
      BinaryBuffer chunk = new BinaryBuffer();
      chunk.appendBytes(readPart(file, content.getBytes(), total, offset));
      uploadChunk.accept(chunk, total);
      if (resumeOffset == offset) throw new ProtocolException(600, "The upload made no progress at byte " + offset + ".");
    }
  }

  private byte[] readPart(String file, byte[] content, long total, long offset) {
    int length = (int)Math.min(partSize > 0 ? partSize : DEFAULT_PART_SIZE, total - offset);
    if (file.length() > 0) return readFileRange(file, offset, length);
    byte[] part = new byte[length];
    System.arraycopy(content, (int)offset, part, 0, length);
    return part;
  }

  /**
   * The digest of source, else of the file, else of content (decoded first when it is base64):
   * base64 for a Digest header when asDigestHeader is set, otherwise lowercase hex.
   */
  protected void computeSha1Of(String algorithm, String file, BinaryBuffer source, BinaryBuffer content,
      boolean base64Content, boolean asDigestHeader, TextBuffer result) {
    byte[] data;
    if (source != null) data = source.getBytesCopy();
    else if (lengthOf(file) > 0) data = readFileRange(file, 0L, -1L);
    else if (base64Content) data = Base64.getMimeDecoder().decode(content.getBytesCopy());
    else data = content.getBytesCopy();
    byte[] digest;
    try {
      digest = MessageDigest.getInstance("sha1".equalsIgnoreCase(algorithm) ? "SHA-1" : algorithm).digest(data);
    }
    catch (NoSuchAlgorithmException ex) {
      throw new ProtocolException(ex, "Unsupported digest algorithm: " + algorithm);
    }
    if (asDigestHeader) {
      result.set(Base64.getEncoder().encodeToString(digest));
      return;
    }
    StringBuilder hex = new StringBuilder();
    for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
    result.set(hex.toString());
  }

  // Events, handed on to the listener the client was created with

  public void reportWarning(String message) {
    if (executor instanceof BlobSink) ((BlobSink)executor).reportWarning(message);
  }

  public void transferBytes(byte[] buffer, String fieldName, String mimeType, String encoding, boolean[] cancelFlag) {
    if (executor instanceof BlobSink) ((BlobSink)executor).transferBytes(buffer, fieldName, mimeType, encoding, cancelFlag);
  }

  public void onWarning(String message) { reportWarning(message); }

  public void onTransferBytes(byte[] buffer, String fieldName, String mimeType, String encoding, boolean[] cancelFlag) {
    transferBytes(buffer, fieldName, mimeType, encoding, cancelFlag);
  }

  public void writeByte(int valueIndex) {
    if (executor instanceof ParameterSink2) ((ParameterSink2)executor).writeByte(valueIndex);
  }

  public void writeString(int valueIndex, String value) {
    if (executor instanceof ParameterSink2) ((ParameterSink2)executor).writeString(valueIndex, value);
  }

  public void writeNamedString(String stmtKey, String value) {
    if (executor instanceof ParameterSink2) ((ParameterSink2)executor).writeNamedString(stmtKey, value);
  }

  public void writeStringPair(int valueIndex, String value, String stmtKey) {
    if (executor instanceof ParameterSink2) ((ParameterSink2)executor).writeStringPair(valueIndex, value, stmtKey);
  }

  public void writeLongs(int paramIndex, long handle, long flags, int value) {
    if (executor instanceof ParameterSink2) ((ParameterSink2)executor).writeLongs(paramIndex, handle, flags, value);
  }

  public void writeInt(int length) {
    if (executor instanceof ParameterSink2) ((ParameterSink2)executor).writeInt(length);
  }

  public void writeBinary(int valueIndex, long handle, int stmtKey, byte[] value) {
    if (executor instanceof ParameterSink2) ((ParameterSink2)executor).writeBinary(valueIndex, handle, stmtKey, value);
  }

  // Closing

  private boolean closed;

  /**
   * Ends any download still open and marks the client closed, so that the listeners it was given
   * stop passing on what it reports.
   */
  public void close() {
    endDownload();
    closed = true;
  }

  public boolean isClosed() { return closed; }

  // Log lines go to the listener's log event: the level, the line, and the kind of line ("Info",
  // "Debug" and so on).

  public void logWithDetail(int level, String message, String logType) {
    writeStringPair(level, message, logType);
    TextBuffer line = new TextBuffer();
    line.set(message);
    trace(line);
  }

  /**
   * Each log line once it is handed to the listener; a client with a trace listener of its own
   * overrides this to pass the line on.
   */
  protected void trace(TextBuffer line) { }
  public void logWithLevel(int level, String message) { logWithDetail(level, message, "Info"); }
  public void log(String message) { logWithLevel(1, message); }
  public void logMessage(String message, String logType) { logWithDetail(1, message, logType); }

  // Response

  public String getStatusLine() { return engine.getStatusLine(); }
  public byte[] getResponseBytes() { return response.toByteArray(); }
  public byte[] getTransferredData() { return getResponseBytes(); }
  public String getTransferredText() { return new String(getResponseBytes(), StandardCharsets.UTF_8); }

  protected void getResponseText(TextBuffer result) {
    result.set(response.toByteArray());
  }

  protected void readBody(TextBuffer result) { getResponseText(result); }

  public String getHeaderValue(String name) { return getResponseHeader(name); }

  public String getResponseHeaderText() {
    String headers = quicHeaders.length() > 0 ? quicHeaders.toString() : engine.getReceivedHeaders();
    return headers == null ? "" : headers;
  }

  public String getResponseHeader(String name) {
    String headers = getResponseHeaderText();
    if (headers == null) return "";
    for (String line : headers.split("\r\n")) {
      int colon = line.indexOf(':');
      if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
    }
    return "";
  }

  // HTTP/3: a connection over QUIC hands the response back here. Message 0 is a header (a name and
  // value pair, ":status" carrying the status code), 1 ends the headers, 2 is a piece of the body
  // and 3 ends the response.

  private final StringBuilder quicHeaders = new StringBuilder();
  private long bytesReceived;
  private int logLevel = 1;

  public void onMessage(int kind, Object data) {
    if (kind == 0) {
      Vector pair = (Vector)data;
      String name = (String)pair.get(0);
      String value = (String)pair.get(1);
      if (":status".equals(name)) statusCode = Integer.parseInt(value.trim());
      else quicHeaders.append(name).append(": ").append(value).append("\r\n");
    }
    else if (kind == 2) {
      byte[] payload = (byte[])data;
      try {
        (download != null ? download : response).write(payload);
      }
      catch (IOException ex) {
        throw new ProtocolException(ex, "Unable to write the response: " + ex.getMessage());
      }
      bytesReceived += payload.length;
    }
  }

  public long getBytesReceived() { return bytesReceived; }

  // The QUIC transport takes the client's transport parameters at each connect, and hands its
  // events on under the client's lock.
  private final TransportParameters transportParameters = new TransportParameters();
  private final Object transportLock = new Object();

  public TransportParameters getConnectionOptions() { return transportParameters; }
  public Object getTransportConfig() { return transportLock; }

  /**
   * The transport's events: the connection is up, it is closed with a code, or it met an error
   * that does not end it.
   */
  public void onStatus(int code, String description) { logWithDetail(1, "Connected (" + code + "): " + description, "Info"); }
  public void onClose(int code, String description) { logWithDetail(1, "Disconnected (" + code + "): " + description, "Info"); }
  public void onInfo(int code, String description) { reportError(new ProtocolException(code, description)); }

  public int getLogLevel() { return logLevel; }
  public void setLogLevel(int level) { logLevel = level; }

  public void logData(String data, String logType) {
    if (logLevel >= 3) logWithDetail(3, data, logType);
  }

  /**
   * An error met while a response comes in on the transport's thread, where it cannot be thrown:
   * it goes to the log.
   */
  public void reportError(Exception ex) {
    logWithDetail(1, "Error: " + ex.getMessage(), "Info");
  }

  /**
   * The header lines of a request with the given method: the content type and length of a body
   * (left out when only the method line's headers are wanted), the authorization and the other
   * headers.
   */
  public String getRequestHeaders(String method, boolean withBody) {
    StringBuilder headers = new StringBuilder();
    if (withBody && postData.length > 0) {
      if (contentType.length() > 0) headers.append("Content-Type: ").append(contentType).append("\r\n");
      headers.append("Content-Length: ").append(postData.length).append("\r\n");
    }
    String authorization = engine.getAuthorization();
    if (authorization.length() > 0) headers.append("Authorization: ").append(authorization).append("\r\n");
    if (otherHeaders.length() > 0) headers.append(otherHeaders.endsWith("\r\n") ? otherHeaders : otherHeaders + "\r\n");
    return headers.toString();
  }
}
