/*
 * Sends one HTTP request described by an HttpMessage through an engine taken from a connection
 * pool, and collects the status, headers, cookies and body that come back. Each public verb calls
 * executeRequest, which wraps doExecute in a telemetry span and hands the pooled connection back
 * in a finally block. doExecute either replays the call against an offline transport or configures
 * the engine through prepareConnection's chain of apply steps and sends it. While the engine runs,
 * it calls package-private hooks that forward events to whichever event sink is set, fill the
 * response state and feed two LogBuffers with redacted request and response logs. Errors found
 * during those callbacks are held in pendingException or pendingStatusException and thrown once
 * the send returns.
 */
package JalraTor;

import cdata.sql.ILogModule;
import cdata.sql.ILogger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Holds its state across calls, so one instance can send several times. close disposes the engine
 * and any offline or recording helper, while resetState and reset only drop references and hand
 * the pooled connection back.
 */
public class HttpRequest {
	public static final String notFoundCode = "404";
	public static final int modePooled = 0;
	public static final int modeSingle = 1;
	public static final int modeDirect = 2;
	/**
	 * Same text as the UserAgent that applyDefaultOptions configures when the message supplies
	 * none.
	 */
	private static final String defaultUserAgent = "Acme Connector Core - www.acme.example - gzip";
	/**
	 * Boundary token that buildBody and buildMultipartBody put into the multipart Content-Type
	 * header.
	 */
	private static final String multipartBoundary = "####CData.IHttpService.Boundary.CData.IHttpService####";
	/**
	 * Delimiter bytes written before the first multipart part and after each part. buildBody and
	 * buildMultipartBody append two more bytes to the last one to close the body.
	 */
	private static final byte[] multipartBoundaryBytes;
	
	/**
	 * Engine opened from pooledConnection. It is null until ensureEngine or prepareConnection
	 * runs, and releaseConnection sets it back to null, so each request that comes after a release
	 * configures a fresh engine.
	 */
	private HttpEngine engine;
	/**
	 * At most one of the two sinks is set at a time, because setResultCursor and
	 * setResponseHandler each clear the other. executeRequest and getEngineProperty clear both
	 * when they finish, so a sink covers a single request.
	 */
	private WireWriter requestEventSink;
	private ResponseHandler2 responseEventSink;
	private String charset;
	/**
	 * Passed to pooledConnection.open and to the offline transport. It carries the deadline taken
	 * from getMaxRequestTime, and its isTimedOut result makes a failed send discard the connection
	 * instead of returning it to the pool.
	 */
	private HttpResponse timeoutWatch;
	
	/**
	 * Maps a cookie name to a String, or to a Vector of strings once the same name arrives more
	 * than once (see addCookie).
	 */
	private Hashtable responseCookies;
	private String statusText;
	private String httpVersion;
	private int statusCode;
	/**
	 * Keys are lower-cased header names. Repeated headers are joined with commas, and Set-Cookie
	 * is never stored here.
	 */
	private Hashtable responseHeaders;

	private byte[] lastResponseBytes;
	private String responseMime;
	private String responseName;
	private boolean poolingEnabled;
	
	/**
	 * Read by releaseConnection: when true the pooled connection is discarded, otherwise it goes
	 * back to the pool. Channel errors, timeouts, closeOnRedirect and markBroken set it.
	 */
	private boolean connectionBroken;
	/**
	 * Set once handleResponseError has built errorHandler for a status of 400 or more. After that,
	 * finishLogging copies the handler's message into errorMessage and handleBodyData feeds it
	 * response chunks.
	 */
	private boolean errorHandled;
	private boolean headersLogged;
	/**
	 * Gate for every sink forwarding call. setStatusLine turns it off while an authentication
	 * handshake is still answering 401 and back on afterwards.
	 */
	private boolean eventsEnabled;
	private boolean redactRequest;
	private boolean redactResponse;
	private boolean requestBodyRedacted;
	/**
	 * Becomes true when the request phase starts (logHeaders direction 0). A failed send logs its
	 * own error line only while it is still false.
	 */
	private boolean requestSent;
	/**
	 * Set by handleResponseError except on 301 and 302. doExecute uses it to decide whether the
	 * response checks still have to run after a failed send.
	 */
	private boolean responseEnded;

	private List<FormField> formFields;
	/**
	 * File parts added by addFilePart. Each part ends with a delimiter, so buildMultipartBody can
	 * splice the buffer directly after the form fields.
	 */
	private byte[] multipartFileBytes;
	/**
	 * Created only when the message names an offline test file and has no traffic log. When it is
	 * set, doExecute replays through it instead of sending over the network.
	 */
	private RequestVerifier offlineTransport;
	private DerInputSubstream trafficRecorder;
	/**
	 * In offline mode this holds the request content type. redactValue uses it because the offline
	 * branch does not set the content type on the engine.
	 */
	private String requestUri;
	/**
	 * Headers carried by the offline transport under prefixed names. logHeaders and finishLogging
	 * use them when the engine reports no sent or received headers.
	 */
	private StringBuilder offlineRequestHeaders;
	private StringBuilder offlineResponseHeaders;
	private OperationScope telemetrySpan;
	
	private HttpMessage requestConfig;
	private ContentProcessor contentProcessor;
	private String bodyText;
	private byte[] bodyBytes;
	/**
	 * Request-side filter (URLs, request headers and bodies). amazonInputRedactor below is the
	 * response-side one. configureLogging rebuilds both on every connection preparation.
	 */
	private OAuthRequestFilter amazonOutputRedactor;
	private OAuthRequestFilter amazonInputRedactor;
	private String connectionId;
	private String queryId;
	/**
	 * Both buffers exist only when HTTP logging at level 3 is enabled. Every logging helper
	 * returns early or skips its work when they are null.
	 */
	private LogBuffer requestLogBuffer;
	private LogBuffer responseLogBuffer;
	private ILogger logger;
	private boolean responseBodyRedacted;
	/**
	 * Body logging flags as tri-state Booleans. handleBodyData logs a request body when this flag
	 * is null or false, and logs a response body under the same rule unless the status is listed
	 * in loggedStatusCodes.
	 */
	private Boolean requestBodyLogging;
	private Boolean responseBodyLogging;
	/**
	 * Status codes, as strings, whose response bodies are logged even when responseBodyLogging is
	 * true.
	 */
	private ArrayList<String> loggedStatusCodes;
	/**
	 * Per-instance tag from nextId, added to every HTTP log module so that lines from concurrent
	 * requests can be told apart.
	 */
	private String instanceId;
	private PooledConnection2 pooledConnection;
	/**
	 * Errors found inside engine callbacks, held until the send returns. doExecute throws
	 * pendingException first and then pendingStatusException.
	 */
	private InternalException pendingStatusException;
	private ConnectionException pendingException;
	private String errorMessage;
	private HttpResponseParser2 errorHandler;
	
	/**
	 * Notice text shared by all instances. It is built lazily the first time configureLogging
	 * finds HTTP logging enabled.
	 */
	private static byte[] redactedNotice;
	
	/**
	 * Counter behind nextId, guarded by idLock. optionLock serializes the security settings made
	 * in applyFeatureOptions across all instances.
	 */
	private static int idCounter;
	private static Object idLock;
	private static Object optionLock;
	

    static {
    	multipartBoundaryBytes = new byte[] { 45, 45, 35, 35, 35, 35, 67, 68, 97, 116, 97, 46, 73, 72, 116, 116, 112, 83, 101, 114, 118, 105, 99, 101, 46, 66, 111, 117, 110, 100, 97, 114, 121, 46, 67, 68, 97, 116, 97, 46, 73, 72, 116, 116, 112, 83, 101, 114, 118, 105, 99, 101, 35, 35, 35, 35 };

        // The ids start at "0", and the two locks are plain monitor objects.
        HttpRequest.idCounter = 0;
        HttpRequest.idLock = new Object();
        HttpRequest.optionLock = new Object();
    }
    
    /**
     * Takes the pooling choice from the message itself.
     */
    public HttpRequest(final HttpMessage httpMessage) throws ConnectorException {
        this(httpMessage, httpMessage.usePooling());
    }
    
    /**
     * Gives every field its default first and then wires in the message. The charset starts as
     * utf-8 until applyCharset or ensureEngine replaces it, and the logger is taken last from the
     * message.
     */
    public HttpRequest(final HttpMessage httpMessage, final boolean poolingEnabled) {
        this.engine = null;
        this.requestEventSink = null;
        this.responseEventSink = null;
        this.charset = "utf-8";
        this.timeoutWatch = null;
        this.responseCookies = new Hashtable();
        this.statusText = "";
        this.httpVersion = "1.1";
        this.statusCode = 0;
        this.responseHeaders = new Hashtable();
        this.lastResponseBytes = null;
        this.responseMime = "";
        this.responseName = "";
        this.formFields = new ArrayList<FormField>();
        this.trafficRecorder = null;
        this.offlineTransport = null;
        this.offlineRequestHeaders = new StringBuilder();
        this.offlineResponseHeaders = new StringBuilder();
        this.contentProcessor = ContentProcessors.DEFAULT;
        this.bodyText = null;
        this.bodyBytes = null;
        this.amazonOutputRedactor = null;
        this.amazonInputRedactor = null;
        this.loggedStatusCodes = null;
        this.logger = null;
        this.requestBodyLogging = null;
        this.responseBodyLogging = null;
        this.instanceId = null;
        this.pooledConnection = null;
        this.pendingStatusException = null;
        this.pendingException = null;
        this.errorHandler = null;
        this.errorHandled = false;
        this.requestLogBuffer = null;
        this.responseLogBuffer = null;
        this.connectionId = null;
        this.queryId = null;
        this.poolingEnabled = false;
        this.eventsEnabled = true;
        this.multipartFileBytes = new byte[0];
        this.redactRequest = false;
        this.redactResponse = false;
        this.headersLogged = false;
        this.connectionBroken = false;
        this.telemetrySpan = null;
        // The watcher receives this instance, so engine callbacks routed through it reach the
        // package-private hooks below.
        this.timeoutWatch = new HttpResponse(this);
        this.requestConfig = httpMessage;
        this.poolingEnabled = poolingEnabled;
        this.instanceId = nextId();
        // A traffic log takes precedence over an offline test file, so at most one of
        // trafficRecorder and offlineTransport is created.
        if (httpMessage.getTrafficLog() != null) {
            this.trafficRecorder = new DerInputSubstream(httpMessage.getTrafficLog());
        }
        else if (!StringUtils3.isNullOrEmpty(httpMessage.getOfflineTestFile())) {
            this.offlineTransport = new RequestVerifier(httpMessage);
        }
        this.logger = httpMessage.getLogger();
    }
    
    /**
     * After a request, releaseConnection has already set engine to null, so a pooled engine that
     * went back to the pool is not disposed here. Only an engine still held, for example after a
     * failed preparation, is disposed.
     */
    public void close() {
        if (this.engine != null) {
            this.engine.dispose();
        }
        if (this.offlineTransport != null) {
            this.offlineTransport.close();
        }
        if (this.trafficRecorder != null) {
            this.trafficRecorder.close();
        }
    }
    
    /**
     * Each verb passes a lower-case name that doExecute matches without regard to case.
     */
    public void get() throws ConnectorException {
        this.executeRequest("get");
    }
    
    public void post() throws ConnectorException {
        this.executeRequest("post");
    }
    
    public void put() throws ConnectorException {
        this.executeRequest("put");
    }
    
    public void patch() throws ConnectorException {
        this.executeRequest("patch");
    }
    
    public void delete() throws ConnectorException {
        this.executeRequest("delete");
    }
    
    public void head() throws ConnectorException {
        this.executeRequest("head");
    }
    
    /**
     * Sends the form fields and file parts as a multipart body, using the message's upload method
     * as the HTTP verb.
     */
    public void upload() throws ConnectorException {
        this.executeRequest("upload");
    }
    
    /**
     * Takes any method name. A name other than get, post, put, patch, delete, head or upload sets
     * no method on the engine in the network branch and is sent through engine.post.
     */
    public void execute(final String method) throws ConnectorException {
        this.executeRequest(method);
    }
    
    /**
     * Reads the whole file into memory before adding it as a part. Any failure, including one
     * inside addFilePart, becomes a DataFormatException with a fixed message. The stream is closed
     * in finally, and errors from closing it are ignored.
     */
    public void uploadFile(final String name, final String path) throws ConnectorException {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(path);
            this.addFilePart(name, path, StringUtils3.readBytes(stream));
        }
        catch (Exception ex) {
            throw new DataFormatException("Unable to open the file.");
        }
        finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Appends one part as CRLF, part header, raw data, CRLF and delimiter, encoding the header in
     * the charset current at call time. Example: starting empty with a 100-byte header, 50 bytes
     * of data and a delimiter of B bytes, the buffer grows to 2+100, then 152, then 154+B.
     */
    public void addFilePart(final String name, final String fileName, final byte[] data) throws ConnectorException {
        final String header = "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
        final int length = this.multipartFileBytes.length;
        final byte[] headerBytes = StringUtils3.toBytes(header, this.charset);
        // Each resizeBytes call allocates a new array and copies the old contents, so each append
        // copies everything accumulated so far.
        this.multipartFileBytes = resizeBytes(this.multipartFileBytes, this.multipartFileBytes.length + headerBytes.length + 2);
        this.multipartFileBytes[length] = 13;
        this.multipartFileBytes[length + 1] = 10;
        copyInto(headerBytes, this.multipartFileBytes, length + 2);
        final byte[] array = data;
        final int length2 = this.multipartFileBytes.length;
        this.multipartFileBytes = resizeBytes(this.multipartFileBytes, this.multipartFileBytes.length + array.length);
        copyInto(array, this.multipartFileBytes, length2);
        final int length3 = this.multipartFileBytes.length;
        this.multipartFileBytes = resizeBytes(this.multipartFileBytes, this.multipartFileBytes.length + HttpRequest.multipartBoundaryBytes.length + 2);
        this.multipartFileBytes[length3] = 13;
        this.multipartFileBytes[length3 + 1] = 10;
        copyInto(HttpRequest.multipartBoundaryBytes, this.multipartFileBytes, length3 + 2);
    }
    
    /**
     * Text fields are URL-encoded or written raw in multipart. Binary fields added with
     * addBinaryField are base64-encoded in both forms.
     */
    public void addFormField(final String name, final String value) {
        this.formFields.add(new FormField(name, value));
    }
    
    public void addBinaryField(final String name, final byte[] value) {
        this.formFields.add(new FormField(name, value));
    }
    
    /**
     * Acquires and configures a connection only to read one engine config value, then releases it
     * in finally so the connection does not stay checked out. A ChannelException first flushes the
     * response-side log and is then rethrown.
     */
    public String getEngineProperty(final String name) throws ConnectorException {
        String value = null;
        try {
            this.connectionBroken = false;
            this.ensureEngine();
            this.engine.setUrl(this.requestConfig.getUrl());
            this.engine.setContentType(this.requestConfig.getContentType());
            value = this.engine.config(name);
        }
        catch (ChannelException ex) {
            this.finishLogging(1);
            throw ex;
        }
        finally {
            this.requestEventSink = null;
            this.responseEventSink = null;
            this.releaseConnection();
        }
        return value;
    }
    
    /**
     * Drops the engine, the offline transport and both sinks without disposing them, and hands
     * back any pooled connection. After this, sends take the network branch of doExecute because
     * offlineTransport is null.
     */
    public void resetState() {
        this.requestEventSink = null;
        this.responseEventSink = null;
        this.offlineTransport = null;
        this.engine = null;
        this.releaseConnection();
    }
    
    public Hashtable getResponseCookies() {
        return this.responseCookies;
    }
    
    public Hashtable getResponseHeaders() {
        return this.responseHeaders;
    }
    
    public String getResponseMime() {
        return this.responseMime;
    }
    
    public String getResponseName() {
        return this.responseName;
    }
    
    /**
     * Looks up the lower-cased key that onHeader stores. It returns null when the header is absent
     * or when the stored value is not a String.
     */
    public String getContentType() {
        final Object value = this.responseHeaders.get("content-type");
        String contentType = null;
        if (value instanceof String) {
            contentType = (String)value;
        }
        return contentType;
    }
    
    /**
     * Built from the state parsed out of the last status line. For example, version 1.1, code 404
     * and text "Not Found" give "HTTP/1.1 404 Not Found". Before any response it yields "HTTP/1.1
     * 0 " with a trailing space.
     */
    public String getStatusLine() {
        final int defaultCode = 999;
        final StringBuffer sb = new StringBuffer();
        sb.append("HTTP/");
        sb.append(this.httpVersion);
        sb.append(" ");
        sb.append(this.statusCode);
        sb.append(" ");
        sb.append(this.statusText);
        return sb.toString();
    }
    
    public int getStatusCode() {
        return this.statusCode;
    }
    
    /**
     * Falls back to URL-encoding the form fields when bodyText is null or empty. For example,
     * fields a="1" and b="2" give "a=1&b=2". With no fields and no text it returns bodyText
     * unchanged.
     */
    public String getBody() {
        String body = this.bodyText;
        if ((this.bodyText == null || this.bodyText.equals("")) && this.formFields.size() > 0) {
            body = encodeFormFieldsUrl(this.formFields);
        }
        return body;
    }
    
    /**
     * In both branches of doExecute, bodyBytes takes precedence over bodyText when both are set.
     */
    public void setBodyText(final String bodyText) throws ConnectorException {
        this.bodyText = bodyText;
    }
    
    public void setBodyBytes(final byte[] bodyBytes) throws ConnectorException {
        this.bodyBytes = bodyBytes;
    }
    
    public void setResultCursor(final WireWriter requestEventSink) {
        this.requestEventSink = requestEventSink;
        this.responseEventSink = null;
    }
    
    public void setResponseHandler(final ResponseHandler2 responseEventSink) {
        this.requestEventSink = null;
        this.responseEventSink = responseEventSink;
    }
    
    public boolean isPoolingEnabled() {
        return this.poolingEnabled;
    }
    
    /**
     * Holds the last error found during callbacks, or null. doExecute resets it at the start of
     * each send.
     */
    public ConnectionException getPendingException() {
        return this.pendingException;
    }
    
    public void reset() {
        this.resetState();
    }
    
    /**
     * Maps the message's scheme name, without regard to case, to an engine code: basic 0, digest
     * 1, none 3, ntlm 4, negotiate or kerberos 5. An empty or unknown name leaves the engine's
     * current scheme. It then applies the SPN, token, ticket cache and keytab whatever the scheme
     * is, and sets the user and password through shouldSetUsername and shouldSetPassword.
     */
    private void applyAuthentication(final HttpMessage httpMessage) throws ConnectorException {
        String user = httpMessage.getUser();
        // NTLMv2 is used unless the message asks for v1.
        final boolean useNtlmV2 = !httpMessage.useNtlmV1();
        this.engine.config("UseNTLMv2=" + useNtlmV2);
        if (!StringUtils3.isNullOrEmpty(httpMessage.getAuthScheme())) {
            if (StringUtils3.equalsIgnoreCase(httpMessage.getAuthScheme(), "basic")) {
                this.engine.setAuthScheme(0);
            }
            else if (StringUtils3.equalsIgnoreCase(httpMessage.getAuthScheme(), "digest")) {
                this.engine.setAuthScheme(1);
            }
            else if (StringUtils3.equalsIgnoreCase(httpMessage.getAuthScheme(), "none")) {
                this.engine.setAuthScheme(3);
            }
            else if (StringUtils3.equalsIgnoreCase(httpMessage.getAuthScheme(), "ntlm")) {
                // For NTLM on a pooled connection that is already authenticated, with
                // PreAuthenticate requested and an Authorization value still on the engine, that
                // value is cleared and PreAuthenticate turned off before the scheme is set.
                if (this.pooledConnection.isAuthenticated() && httpMessage.hasOption("PreAuthenticate=true") && !StringUtils3.isNullOrEmpty(this.engine.getAuthorization())) {
                    this.engine.setAuthorization("");
                    this.engine.config("PreAuthenticate=false");
                }
                this.engine.setAuthScheme(4);
            }
            else if (StringUtils3.equalsIgnoreCase(httpMessage.getAuthScheme(), "negotiate") || StringUtils3.equalsIgnoreCase(httpMessage.getAuthScheme(), "kerberos")) {
                this.engine.setAuthScheme(5);
                boolean hasSpn = false;
                if (!StringUtils3.isNullOrEmpty(httpMessage.getKerberosSpn())) {
                    hasSpn = true;
                }
                final KerberosConfig kerberosConfig = new KerberosConfig();
                // The realm comes from the message, or else from the local Kerberos configuration.
                // If parsing that configuration fails, a level-1 line is logged and realm stays
                // null, which skips the KerberosRealm setting below.
                String realm = null;
                if (!StringUtils3.isNullOrEmpty(httpMessage.getKerberosRealm())) {
                    realm = httpMessage.getKerberosRealm();
                }
                else {
                    try {
                        realm = kerberosConfig.getDefaultRealm();
                    }
                    catch (Exception ex) {
                        if (this.logger != null) {
                            this.logger.log(1, LogCategory.KERBEROS.withConnId(this.connectionId).withQryId(this.queryId), "Parse krb5conf Realm failed. Exception: {0}", StringUtils3.exceptionMessage(ex));
                        }
                    }
                }
                if (!StringUtils3.isNullOrEmpty(realm)) {
                    this.engine.config("KerberosRealm=" + realm);
                    if (hasSpn && !StringUtils3.isNullOrEmpty(user) && user.indexOf(64) < 0) {
                        user = user + "@" + realm;
                    }
                }
                String kdc = null;
                if (!StringUtils3.isNullOrEmpty(httpMessage.getKerberosKdc())) {
                    kdc = httpMessage.getKerberosKdc();
                }
                else {
                    // Without an explicit KDC, the first entry listed for the realm in the
                    // Kerberos configuration is used. A parse failure leaves the list empty and no
                    // KDC is configured.
                    ArrayList kdcList = new ArrayList();
                    try {
                        kdcList = kerberosConfig.getKdcList(realm);
                    }
                    catch (Exception ex2) {
                        if (this.logger != null) {
                            this.logger.log(1, LogCategory.KERBEROS.withConnId(this.connectionId).withQryId(this.queryId), "Parse krb5conf KDC failed. Exception: {0}", StringUtils3.exceptionMessage(ex2));
                        }
                    }
                    if (kdcList.size() > 0) {
                        kdc = (String)kdcList.get(0);
                    }
                }
                if (!StringUtils3.isNullOrEmpty(kdc)) {
                    if (this.logger != null) {
                        this.logger.log(2, LogCategory.KERBEROS.withConnId(this.connectionId).withQryId(this.queryId), "KDC for Realm {0}: {1}", realm, kdc);
                    }
                    // Splits host and port on ':' with 88 as the default port.
                    // "kdc.example.com:750" gives port 750, and "kdc.example.com" keeps 88. A
                    // value that splits into three or more pieces uses only the first piece and
                    // keeps 88.
                    int port = 88;
                    String[] parts = StringUtils3.split(kdc, ":");
                    if (parts.length == 2) {
                        kdc = parts[0].trim();
                        port = StringUtils3.parseInt(parts[1].trim(), 88);
                    }
                    else {
                        kdc = parts[0].trim();
                    }
                    this.engine.config("KerberosKDC=" + kdc);
                    this.engine.config("KerberosKDCPort=" + port);
                }
                // A service realm and a service KDC configure the separate ticket-granting host
                // and port, split with the same host:port rule and default of 88.
                if (!StringUtils3.isNullOrEmpty(httpMessage.getKerberosServiceRealm())) {
                    this.engine.config("KerberosServiceRealm=" + httpMessage.getKerberosServiceRealm());
                }
                if (!StringUtils3.isNullOrEmpty(httpMessage.getKerberosServiceKdc())) {
                    int port = 88;
                    if (this.logger != null) {
                        this.logger.log(2, LogCategory.KERBEROS.withConnId(this.connectionId).withQryId(this.queryId), "KDC for Realm {0}: {1}", httpMessage.getKerberosServiceRealm(), httpMessage.getKerberosServiceKdc());
                    }
                    String[] parts2 = StringUtils3.split(httpMessage.getKerberosServiceKdc(), ":");
                    String host;
                    if (parts2.length == 2) {
                        host = parts2[0].trim();
                        port = StringUtils3.parseInt(parts2[1].trim(), 88);
                    }
                    else {
                        host = parts2[0].trim();
                    }
                    this.engine.config("KerberosTGSKDCHost=" + host);
                    this.engine.config("KerberosTGSKDCPort=" + port);
                }
                // Enctypes missing from the message are filled in from the Kerberos configuration
                // and written back into the message, so later code reading the message sees them
                // too.
                if (StringUtils3.isNullOrEmpty(httpMessage.getKerberosEncryptionTypes())) {
                    httpMessage.setKerberosEncryptionTypes(kerberosConfig.getEnctypes());
                }
                if (!StringUtils3.isNullOrEmpty(httpMessage.getKerberosEncryptionTypes())) {
                    this.engine.config("KerberosEncryptionTypes=" + httpMessage.getKerberosEncryptionTypes());
                }
                if (httpMessage.useKerberosTcp()) {
                    this.engine.config("KerberosUseTCP=True");
                }
                // The diagnostic line is built only when an SPN is set and level-2 Kerberos
                // logging is on. It names the credential source in order of preference: the
                // KRB5CCNAME cache (only when it equals the configured ticket cache and the file
                // exists), the configured ticket cache file, a keytab, and otherwise a password.
                if (hasSpn && this.logger != null && this.logger.isEnabled(2, LogCategory.KERBEROS)) {
                    final StringBuilder sb = new StringBuilder();
                    sb.append("[Kerberos Log] ");
                    sb.append("KerberosUser: ").append(user).append(", ").append("Kerberos AuthType: ");
                    boolean usesEnvCache = false;
                    String envCache = null;
                    try {
                        // System.getenv can throw a SecurityException. Its message is then written
                        // into the diagnostic text, and the environment cache is treated as unset.
                        envCache = System.getenv("KRB5CCNAME");
                    }
                    catch (Exception ex3) {
                        sb.append(StringUtils3.exceptionMessage(ex3));
                    }
                    if (!StringUtils3.isNullOrEmpty(envCache) && StringUtils3.equalsIgnoreCase(envCache, httpMessage.getKerberosTicketCache())) {
                        if (StringUtils3.fileExists(envCache)) {
                            sb.append("Credentials Cache File [").append(envCache).append("], ");
                            usesEnvCache = true;
                        }
                        else {
                            this.logger.log(2, LogCategory.KERBEROS.withConnId(this.connectionId).withQryId(this.queryId), "The credentials cache file specified by the KRB5CCNAME environment variable does not exist.");
                        }
                    }
                    if (!usesEnvCache) {
                        boolean usesTicketCache = false;
                        if (!StringUtils3.isNullOrEmpty(httpMessage.getKerberosTicketCache())) {
                            if (StringUtils3.fileExists(httpMessage.getKerberosTicketCache())) {
                                sb.append("Credentials Cache File [").append(httpMessage.getKerberosTicketCache()).append("], ");
                                usesTicketCache = true;
                            }
                            else {
                                this.logger.log(2, LogCategory.KERBEROS.withConnId(this.connectionId).withQryId(this.queryId), "The credentials cache file specified by the KerberosTicketCache property does not exist.");
                            }
                        }
                        if (!usesTicketCache && !StringUtils3.isNullOrEmpty(httpMessage.getKerberosKeytab())) {
                            sb.append("Keytab File [").append(httpMessage.getKerberosKeytab()).append("], ");
                        }
                        else {
                            sb.append("Password").append(" ");
                        }
                    }
                    // The SPN is shown with the service realm when one is set, and otherwise with
                    // the client realm.
                    if (!StringUtils3.isNullOrEmpty(httpMessage.getKerberosServiceRealm())) {
                        sb.append("KerberosServiceSPN: ").append(httpMessage.getKerberosSpn() + "@" + httpMessage.getKerberosServiceRealm()).append(", ");
                    }
                    else {
                        sb.append("KerberosServiceSPN: ").append(httpMessage.getKerberosSpn() + "@" + realm).append(", ");
                    }
                    if (!StringUtils3.isNullOrEmpty(httpMessage.getKerberosEncryptionTypes())) {
                        sb.append("Kerberos encryption types: " + httpMessage.getKerberosEncryptionTypes());
                    }
                    this.logger.log(2, LogCategory.KERBEROS.withConnId(this.connectionId).withQryId(this.queryId), sb.toString());
                }
                // For internal Kerberos, a 24-byte array gets two 4-byte numbers written at
                // offsets 0 and 20. It is then passed through StringUtils3.encode and decode, and
                // the resulting text is sent as KerberosGSSChecksum.
                if (httpMessage.useInternalKerberos()) {
                    final StringBuilder sb2 = new StringBuilder();
                    final byte[] array = new byte[24];
                    StringUtils3.writeNumber(16L, array, 0, 4);
                    StringUtils3.writeNumber(62L, array, 20, 4);
                    sb2.append(StringUtils3.decode(StringUtils3.encode(array, false), "utf-8"));
                    this.engine.config("KerberosGSSChecksum=" + sb2.toString());
                    this.engine.config("KerberosAutoRefreshToken=true");
                    this.engine.config("useInternalKerberos=true");
                }
                // These two settings are applied on every negotiate or kerberos configuration.
                this.engine.config("PreAuthenticate=true");
                this.engine.config("KerberosMaxAuthRetryCount=3");
            }
        }
        // Any "@realm" suffix is dropped from the SPN before it is sent quoted. "HTTP/host@REALM"
        // becomes "HTTP/host". A value whose '@' is at index 0 stays whole, because the check
        // requires an index greater than 0.
        if (!StringUtils3.isNullOrEmpty(httpMessage.getKerberosSpn())) {
            final String spn = httpMessage.getKerberosSpn();
            String substring;
            if (spn.indexOf(64) > 0) {
                substring = spn.substring(0, spn.indexOf(64));
            }
            else {
                substring = spn;
            }
            this.engine.config("KerberosSPN=\"" + substring + "\"");
        }
        if (!StringUtils3.isNullOrEmpty(httpMessage.getKerberosToken())) {
            this.engine.config("KerberosToken=\"" + httpMessage.getKerberosToken() + "\"");
        }
        if (!StringUtils3.isNullOrEmpty(httpMessage.getKerberosTicketCache())) {
            this.engine.config("KerberosCredentialsCacheFile=\"" + httpMessage.getKerberosTicketCache() + "\"");
        }
        if (!StringUtils3.isNullOrEmpty(httpMessage.getKerberosKeytab())) {
            this.engine.config("KerberosKeytabFile=\"" + httpMessage.getKerberosKeytab() + "\"");
        }
        // Reads back the engine's scheme, which may still be the one from an earlier configuration
        // when the message named no scheme.
        if (this.shouldSetUsername(user, this.engine.getAuthScheme(), httpMessage)) {
            this.engine.setUser(user);
        }
        if (this.shouldSetPassword(httpMessage.getPassword(), this.engine.getAuthScheme(), httpMessage)) {
            this.engine.setPassword(httpMessage.getPassword());
        }
    }
    
    /**
     * An empty user is never set. Under scheme 5 the user is set only when no ticket cache is
     * configured.
     */
    private boolean shouldSetUsername(final String user, final int authScheme, final HttpMessage httpMessage) {
        boolean result = true;
        if (StringUtils3.isNullOrEmpty(user)) {
            result = false;
        }
        else if (authScheme == 5) {
            result = StringUtils3.isNullOrEmpty(httpMessage.getKerberosTicketCache());
        }
        return result;
    }
    
    /**
     * An empty password is never set. Under scheme 5 the password is set only when neither a
     * ticket cache nor a keytab is configured.
     */
    private boolean shouldSetPassword(final String password, final int authScheme, final HttpMessage httpMessage) {
        boolean result = true;
        if (StringUtils3.isNullOrEmpty(password)) {
            result = false;
        }
        else if (authScheme == 5) {
            result = (StringUtils3.isNullOrEmpty(httpMessage.getKerberosTicketCache()) && StringUtils3.isNullOrEmpty(httpMessage.getKerberosKeytab()));
        }
        return result;
    }
    
    /**
     * Rebuilds both redaction filters from the message and then, only when HTTP logging is
     * enabled, sets ids, the engine log level and the body logging flags. Each filter-pair list
     * must have even length, because each step reads both index i and index i+1.
     */
    private void configureLogging(final HttpMessage httpMessage) throws ConnectorException {
        this.amazonOutputRedactor = new OAuthRequestFilter();
        this.amazonOutputRedactor.addHeaderNames(httpMessage.getRequestFilter());
        final ArrayList<String> requestPairs = httpMessage.getRequestFilterPairs();
        int i = 0;
        while (i < requestPairs.size()) {
            this.amazonOutputRedactor.addTransform(requestPairs.get(i), requestPairs.get(i + 1));
            i += 2;
        }
        this.amazonInputRedactor = new OAuthRequestFilter();
        this.amazonInputRedactor.addHeaderNames(httpMessage.getResponseFilter());
        final ArrayList<String> responsePairs = httpMessage.getResponseFilterPairs();
        int j = 0;
        while (j < responsePairs.size()) {
            this.amazonInputRedactor.addTransform(responsePairs.get(j), responsePairs.get(j + 1));
            j += 2;
        }
        this.loggedStatusCodes = httpMessage.getLoggedStatusCodes();
        if (httpMessage.getLogger() != null && httpMessage.getLogger().isEnabled(0, LogCategory.HTTP)) {
            this.connectionId = httpMessage.getConnectionId();
            this.queryId = httpMessage.getQueryId();
            // Converts logger verbosity to the engine level through toLogLevel. For example,
            // verbosity 3 becomes engine level 2.
            this.engine.config("LogLevel=" + toLogLevel(this.logger.getVerbosity()));
            if (HttpRequest.redactedNotice == null) {
                HttpRequest.redactedNotice = StringUtils3.toUtf8Bytes("Request may contain sensitive data and has been redacted.");
            }
            this.requestBodyLogging = httpMessage.getRequestBodyLogging();
            this.responseBodyLogging = httpMessage.getResponseBodyLogging();
            // Both buffers exist only at level 3. The request buffer switches to hex when either
            // encoding source names gzip, compress or deflate, or when either content-type source
            // is not text.
            if (httpMessage.getLogger().isEnabled(3, LogCategory.HTTP)) {
                (this.requestLogBuffer = new LogBuffer()).module = LogCategory.HTTP_REQUEST.withConnId(this.connectionId).withQryId(this.queryId).withModExtra(this.instanceId);
                (this.responseLogBuffer = new LogBuffer()).module = LogCategory.HTTP_RESPONSE.withConnId(this.connectionId).withQryId(this.queryId).withModExtra(this.instanceId);
                // compressed or non-text request bodies are logged as hex
                if (isCompressed(httpMessage.getEncoding())) {
                    this.requestLogBuffer.format = LogBuffer.formatHex;
                }
                else if (isCompressed(httpMessage.getHeader("Content-encoding"))) {
                    this.requestLogBuffer.format = LogBuffer.formatHex;
                }
                else if (!httpMessage.isTextContentType(httpMessage.getContentType())) {
                    this.requestLogBuffer.format = LogBuffer.formatHex;
                }
                else if (!httpMessage.isTextContentType(httpMessage.getHeader("Content-Type"))) {
                    this.requestLogBuffer.format = LogBuffer.formatHex;
                }
                // A hex request buffer counts as already redacted, so text redaction is skipped
                // for it. The response buffer is text at this point; logHeaders may switch it to
                // hex later.
                this.requestBodyRedacted = (this.requestLogBuffer.format != LogBuffer.formatText);
                this.responseBodyRedacted = (this.responseLogBuffer.format != LogBuffer.formatText);
                this.headersLogged = false;
            }
        }
    }
    
    /**
     * Passes every other option through to the engine config, except the three flags that
     * applyFeatureOptions handles. UsePlatformHTTPClient also forces KeepAlive on. A null option
     * list is tolerated here.
     */
    private void applyExtraOptions(final HttpMessage httpMessage) throws ConnectorException {
        boolean usePlatformClient = false;
        if (httpMessage.getOtherOptions() != null) {
            for (final String option : httpMessage.getOtherOptions()) {
                if (StringUtils3.equalsIgnoreCase(option, "UsePlatformHTTPClient=true")) {
                    usePlatformClient = true;
                }
                else if (!StringUtils3.equalsIgnoreCase(option, "UseInternalSecurityAPI=true") && !StringUtils3.equalsIgnoreCase(option, "UseManagedSecurityAPI=true")) {
                    this.engine.config(option);
                }
            }
        }
        if (usePlatformClient) {
            this.engine.config("KeepAlive=True");
        }
    }
    
    /**
     * Does nothing without a pooled connection. Otherwise it discards the connection when it is
     * marked broken, or returns it to the pool, and clears engine so that the next send acquires
     * and configures again.
     */
    private void releaseConnection() {
        if (this.pooledConnection != null) {
            final ConnectionPoolManager2 manager = ConnectionPoolManager2.getInstance();
            if (this.connectionBroken) {
                manager.discard(this.pooledConnection);
            }
            else {
                manager.release(this.pooledConnection);
            }
            this.engine = null;
            this.pooledConnection = null;
        }
    }
    
    /**
     * Lets code outside this class force the connection to be discarded rather than pooled on
     * release.
     */
    public void markBroken() {
        this.connectionBroken = true;
    }
    
    /**
     * An explicit proxy is used only when a server is set and auto-detect is not "true", compared
     * case-insensitively because the value is lower-cased first. Scheme codes are basic 0, digest
     * 1, proprietary 2, none 3, ntlm 4, negotiate 5. ProxySsl maps auto 0, always 1, never 2,
     * tunnel 3. Any other value leaves the engine's setting untouched.
     */
    private void applyProxyAuth(final HttpMessage httpMessage) throws ConnectorException {
        final String autoDetect = httpMessage.getProxyAutoDetect();
        String autoDetectValue;
        if (StringUtils3.isNullOrEmpty(autoDetect)) {
            autoDetectValue = "false";
        }
        else {
            autoDetectValue = autoDetect.toLowerCase();
        }
        if (!StringUtils3.isNullOrEmpty(httpMessage.getProxyServer()) && !autoDetectValue.equals("true")) {
            this.engine.setProxy(httpMessage.getProxyServer(), httpMessage.getProxyPort());
            if (!StringUtils3.isNullOrEmpty(httpMessage.getProxyAuthScheme())) {
                if (StringUtils3.equalsIgnoreCase(httpMessage.getProxyAuthScheme(), "basic")) {
                    this.engine.setProxyAuthScheme(0);
                }
                else if (StringUtils3.equalsIgnoreCase(httpMessage.getProxyAuthScheme(), "digest")) {
                    this.engine.setProxyAuthScheme(1);
                }
                else if (StringUtils3.equalsIgnoreCase(httpMessage.getProxyAuthScheme(), "proprietary")) {
                    this.engine.setProxyAuthScheme(2);
                }
                else if (StringUtils3.equalsIgnoreCase(httpMessage.getProxyAuthScheme(), "none")) {
                    this.engine.setProxyAuthScheme(3);
                }
                else if (StringUtils3.equalsIgnoreCase(httpMessage.getProxyAuthScheme(), "ntlm")) {
                    this.engine.setProxyAuthScheme(4);
                }
                else if (StringUtils3.equalsIgnoreCase(httpMessage.getProxyAuthScheme(), "negotiate")) {
                    this.engine.setProxyAuthScheme(5);
                }
            }
            if (!StringUtils3.isNullOrEmpty(httpMessage.getProxyUser())) {
                this.engine.setProxyUser(httpMessage.getProxyUser());
            }
            if (!StringUtils3.isNullOrEmpty(httpMessage.getProxyPassword())) {
                this.engine.setProxyPassword(httpMessage.getProxyPassword());
            }
            if (!StringUtils3.isNullOrEmpty(httpMessage.getProxyAuthorization())) {
                this.engine.config("ProxyAuthorization=" + httpMessage.getProxyAuthorization());
            }
            if (StringUtils3.equalsIgnoreCase(httpMessage.getProxySsl(), "auto")) {
                this.engine.setProxySsl(0);
            }
            else if (StringUtils3.equalsIgnoreCase(httpMessage.getProxySsl(), "always")) {
                this.engine.setProxySsl(1);
            }
            else if (StringUtils3.equalsIgnoreCase(httpMessage.getProxySsl(), "never")) {
                this.engine.setProxySsl(2);
            }
            else if (StringUtils3.equalsIgnoreCase(httpMessage.getProxySsl(), "tunnel")) {
                this.engine.setProxySsl(3);
            }
            if (!StringUtils3.isNullOrEmpty(httpMessage.getProxyExceptions())) {
                this.engine.config("ProxyExceptionsList=" + httpMessage.getProxyExceptions());
            }
        }
        // Auto-detect is turned on independently of the explicit proxy branch, and proxy read
        // errors are told not to be raised while it is on.
        if (autoDetectValue.equals("true")) {
            this.engine.config("RaiseProxyReadErrors=false");
            this.engine.setProxyAutoDetect(true);
        }
    }
    
    /**
     * Configured only when a firewall host is given, with resetFirewall called first. The password
     * is set only together with a user. Types map none 0, tunnel 1, socks4 2, socks5 3, and other
     * names leave the type unchanged.
     */
    private void applyProxyConfig(final HttpMessage httpMessage) throws ConnectorException {
        if (!StringUtils3.isNullOrEmpty(httpMessage.getFirewallHost())) {
            this.engine.resetFirewall();
            this.engine.setFirewallHost(httpMessage.getFirewallHost());
            this.engine.setFirewallPort(httpMessage.getFirewallPort());
            if (!StringUtils3.isNullOrEmpty(httpMessage.getFirewallUser())) {
                this.engine.setFirewallUser(httpMessage.getFirewallUser());
                this.engine.setFirewallPassword(httpMessage.getFirewallPassword());
            }
            if (StringUtils3.equalsIgnoreCase(httpMessage.getFirewallType(), "none")) {
                this.engine.setFirewallType(0);
            }
            else if (StringUtils3.equalsIgnoreCase(httpMessage.getFirewallType(), "tunnel")) {
                this.engine.setFirewallType(1);
            }
            else if (StringUtils3.equalsIgnoreCase(httpMessage.getFirewallType(), "socks4")) {
                this.engine.setFirewallType(2);
            }
            else if (StringUtils3.equalsIgnoreCase(httpMessage.getFirewallType(), "socks5")) {
                this.engine.setFirewallType(3);
            }
        }
    }
    
    /**
     * Resets any offline transport for the new request, then takes the charset from the message.
     * ensureEngine may override it afterwards.
     */
    private void applyCharset(final HttpMessage httpMessage) throws ConnectorException {
        if (this.offlineTransport != null) {
            this.offlineTransport.reset();
        }
        this.charset = httpMessage.getCharset();
    }
    
    /**
     * A type code of -1 means the type name must be parsed. If that also yields -1, a
     * DataFormatException naming the value is thrown before anything is applied. A missing
     * password becomes "" and a missing subject becomes "*".
     */
    private void applySslOptions(final HttpMessage httpMessage) throws ConnectorException {
        if (httpMessage.getSslProvider() != null) {
            this.engine.setSslProvider(httpMessage.getSslProvider());
        }
        if (!StringUtils3.isNullOrEmpty(httpMessage.getSslClientCert())) {
            int certType;
            if (httpMessage.getSslClientCertTypeCode() == -1) {
                certType = StringUtils3.parseCertStoreType(httpMessage.getSslClientCertType());
            }
            else {
                certType = httpMessage.getSslClientCertTypeCode();
            }
            final String certStore = httpMessage.getSslClientCert();
            String certPassword;
            if (StringUtils3.isNullOrEmpty(httpMessage.getSslClientCertPassword())) {
                certPassword = "";
            }
            else {
                certPassword = httpMessage.getSslClientCertPassword();
            }
            String certSubject;
            if (StringUtils3.isNullOrEmpty(httpMessage.getSslClientCertSubject())) {
                certSubject = "*";
            }
            else {
                certSubject = httpMessage.getSslClientCertSubject();
            }
            if (certType == -1) {
                throw new DataFormatException("The SSLClientCertType value '" + httpMessage.getSslClientCertType() + "' is invalid.");
            }
            this.engine.setSslClientCert(certType, certStore, certPassword, certSubject);
        }
        if (!StringUtils3.isNullOrEmpty(httpMessage.getSslServerCert())) {
            CertificateUtil.setServerCertificate(httpMessage.getSslServerCert(), this.engine, this.logger, this.connectionId);
        }
        // The content processor and the redaction flags are refreshed here on each connection
        // preparation, not in the constructor.
        this.contentProcessor = httpMessage.getContentProcessor();
        this.redactRequest = httpMessage.redactRequestBody();
        this.redactResponse = httpMessage.redactResponseBody();
    }
    
    /**
     * The pool key is derived from the URL, the message's pool key, the client certificate, its
     * subject and the pool settings. Pooling without a pool key is rejected with code 500.
     */
    private PooledConnection2 acquireConnection(final HttpMessage httpMessage) throws Exception {
        final String poolKey = httpMessage.getPoolKey();
        final String clientCert = httpMessage.getSslClientCert();
        final String certSubject = httpMessage.getSslClientCertSubject();
        String key = ConnectionPoolManager2.buildPoolKey(httpMessage.getUrl(), poolKey, clientCert, certSubject, httpMessage.getPoolSettings());
        if (this.poolingEnabled && StringUtils3.isNullOrEmpty(poolKey)) {
            throw new ConnectorException("500", "Unable to retrieve a connection from the pool. The connection pool key is not set.");
        }
        // With a streaming handler, applyDefaultOptions sets ReduceMemoryAllocation to true. The
        // "-en" suffix (for example "K" becomes "K-en") keeps such engines in a separate pool from
        // those configured with false.
        if (this.poolingEnabled && this.responseEventSink != null) {
            key += "-en";
        }
        return ConnectionPoolManager2.getInstance().acquire(key, this.poolingEnabled);
    }
    
    /**
     * Baseline applied to every prepared engine, pooled or not. The 60-second timeout is replaced
     * by the message timeout in prepareConnection, and follow-redirects is reset per request in
     * doExecute.
     */
    private void applyDefaultOptions(final HttpMessage httpMessage) throws ConnectorException {
        this.engine.setTransferLimit(0L);
        this.engine.config("FireTransferForProxyAuthErrors=true");
        this.engine.config("SynchronizeEvents=false");
        this.engine.config("InBufferSize=" + httpMessage.getInBufferSize());
        this.engine.config("SSLIncludeCertChain=True");
        if (StringUtils3.isNullOrEmpty(httpMessage.getUserAgent())) {
            this.engine.config("UserAgent=" + "Acme Connector Core - www.acme.example - gzip");
        }
        else {
            this.engine.config("UserAgent=" + httpMessage.getUserAgent());
        }
        this.engine.config("HTTPVersion=1.1");
        this.engine.setFollowRedirects(1);
        this.engine.setTimeout(60);
        this.engine.config("AllowNTLMFallback=True");
        this.engine.config("ReduceMemoryAllocation=" + (this.responseEventSink != null));
    }
    
    /**
     * Runs only for connections not yet configured. Security mode is 1 unless the internal or
     * managed security option is present, which selects 0. Options starting with
     * HTTP2HeadersWithoutIndexing= are passed through, and any other option is left to
     * applyExtraOptions.
     */
    private void applyFeatureOptions(final HttpMessage httpMessage) {
        boolean useSystemSecurity = true;
        for (final String option : httpMessage.getOtherOptions()) {
            if (StringUtils3.equalsIgnoreCase(option, "UsePlatformHTTPClient=true")) {
                this.engine.config("UsePlatformHTTPClient=true");
            }
            else if (StringUtils3.equalsIgnoreCase(option, "UseInternalSecurityAPI=true")) {
                this.engine.config("UseInternalSecurityAPI=true");
                useSystemSecurity = false;
            }
            else if (StringUtils3.equalsIgnoreCase(option, "UseManagedSecurityAPI=true")) {
                this.engine.config("UseManagedSecurityAPI=true");
                useSystemSecurity = false;
            }
            else {
                if (!StringUtils3.startsWith(option, "HTTP2HeadersWithoutIndexing=", true)) {
                    continue;
                }
                this.engine.config(option);
            }
        }
        // The config call and the setSecurityMode call run under the shared optionLock, so two
        // instances cannot interleave them.
        synchronized (HttpRequest.optionLock) {
            if (useSystemSecurity) {
                this.engine.config("UseInternalSecurityAPI=false");
            }
            this.engine.setSecurityMode(useSystemSecurity ? 1 : 0);
        }
    }
    
    /**
     * The order matters. The engine must be opened before any apply step, applyAuthentication
     * reads pooledConnection, and the message timeout must come after the 60-second default. Any
     * failure, including a null connection from the pool, is rethrown as a DataFormatException
     * that carries only the message text.
     */
    private void prepareConnection(final HttpMessage httpMessage) throws ConnectorException {
        try {
            this.pooledConnection = this.acquireConnection(httpMessage);
            if (this.pooledConnection == null) {
                throw new ConnectionException(LocalizedMessages2.format("EHttpRequest", "Unable to get an idle HTTPS connection from the pool.", new Object[0]));
            }
            this.engine = this.pooledConnection.open(this.timeoutWatch);
            // a pooled connection that was already configured keeps its feature and proxy settings
            if (!this.pooledConnection.isConfigured()) {
                this.applyFeatureOptions(httpMessage);
            }
            this.applyDefaultOptions(httpMessage);
            this.applySslOptions(httpMessage);
            this.applyAuthentication(httpMessage);
            this.configureLogging(httpMessage);
            this.applyCharset(httpMessage);
            this.engine.setTimeout(httpMessage.getTimeout());
            if (!this.pooledConnection.isConfigured()) {
                this.applyProxyAuth(httpMessage);
                this.applyProxyConfig(httpMessage);
                this.applyExtraOptions(httpMessage);
            }
        }
        catch (Exception ex) {
            throw new DataFormatException(StringUtils3.exceptionMessage(ex));
        }
    }
    
    /**
     * Prepares a connection only when no engine is held. The charset and body logging overrides
     * are read before prepareConnection, which reassigns them in applyCharset and
     * configureLogging, and are put back afterwards only when they are non-empty or non-null.
     */
    private void ensureEngine() throws ConnectorException {
        if (this.engine == null) {
            final String configCharset = this.requestConfig.getCharset();
            final Boolean requestLogging = this.requestConfig.getRequestBodyLogging();
            final Boolean responseLogging = this.requestConfig.getResponseBodyLogging();
            this.prepareConnection(this.requestConfig);
            if (!StringUtils3.isNullOrEmpty(configCharset)) {
                this.charset = configCharset;
            }
            if (requestLogging != null) {
                this.requestBodyLogging = requestLogging;
            }
            if (responseLogging != null) {
                this.responseBodyLogging = responseLogging;
            }
        }
    }
    
    /**
     * The span is named after the lower-cased method and records a sanitized URL. The duration is
     * logged only when doExecute returns normally. Any Throwable is recorded on the span and
     * rethrown, and finally ends the span, clears both sinks and releases the connection.
     */
    private void executeRequest(final String method) throws ConnectorException {
        this.telemetrySpan = ThreadFactoryProvider.INSTANCE.createSession(DriverInfo.PREFIX + ".http." + method.toLowerCase());
        this.telemetrySpan.setAttribute("http.method", method);
        this.telemetrySpan.setAttribute("url.full", Uri.sanitize(this.requestConfig.getUrl()));
        this.telemetrySpan.setAttribute("net.protocol.version", this.requestConfig.getHttpVersion());
        try {
            this.telemetrySpan.start();
            final long startTime = System.currentTimeMillis();
            this.connectionBroken = false;
            this.doExecute(method);
            final long endTime = System.currentTimeMillis();
            if (this.logger != null) {
                this.logger.log(2, LogCategory.HTTP_RESPONSE.withConnId(this.connectionId).withQryId(this.queryId).withModExtra(this.instanceId), "Request completed in {0} ms.", endTime - startTime);
            }
        }
        catch (Throwable t) {
            this.telemetrySpan.recordException(t);
            throw t;
        }
        finally {
            this.telemetrySpan.end();
            this.requestEventSink = null;
            this.responseEventSink = null;
            this.releaseConnection();
        }
    }
    
    /**
     * Clears the errors held from any earlier send, then takes the offline branch when an offline
     * transport exists and the network branch otherwise.
     */
    private void doExecute(String method) throws ConnectorException {
        this.pendingException = null;
        this.pendingStatusException = null;
        this.errorMessage = null;
        this.errorHandled = false;
        this.errorHandler = null;
        if (this.offlineTransport != null) {
            try {
                // The offline branch always calls prepareConnection, even when an engine is
                // already held.
                this.prepareConnection(this.requestConfig);
                this.engine.setUrl(this.requestConfig.getUrl());
                if (method.equalsIgnoreCase("upload")) {
                    method = this.requestConfig.getUploadMethod();
                    this.setBodyBytes(this.buildMultipartBody());
                }
                this.requestSent = false;
                this.responseEnded = false;
                Object body;
                // Chooses the offline body: bodyBytes followed by the stream contents when both
                // exist, the stream alone, or getBody() with bodyBytes taking precedence. A read
                // failure while concatenating is ignored and leaves whatever was written.
                if (this.requestConfig.getPostDataStream() != null && this.bodyBytes != null) {
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    try {
                        byteArrayOutputStream.write(this.bodyBytes);
                        byteArrayOutputStream.write(StringUtils3.readBytes(this.requestConfig.getPostDataStream()));
                    }
                    catch (Exception ex) {}
                    body = byteArrayOutputStream.toByteArray();
                }
                else if (this.requestConfig.getPostDataStream() != null) {
                    body = StringUtils3.readBytes(this.requestConfig.getPostDataStream());
                }
                else {
                    body = this.getBody();
                    if (this.bodyBytes != null) {
                        body = this.bodyBytes;
                    }
                }
                if (!StringUtils3.isNullOrEmpty(this.requestConfig.getContentType())) {
                    this.requestUri = this.requestConfig.getContentType();
                }
                // The replay drives the same callbacks as a live send, so pending errors and the
                // status are known once it returns.
                this.offlineTransport.validateRequest(this.timeoutWatch, method, body);
                if (this.pendingException != null) {
                    throw this.pendingException;
                }
                if (this.pendingStatusException != null) {
                    throw this.pendingStatusException;
                }
                // Only an unset error message with a real non-2xx status other than 101 is
                // checked. For example, status 404 under basic auth becomes "HTTP protocol error.
                // 404", while 204 and 101 pass.
                if (StringUtils3.isNullOrEmpty(this.errorMessage) && this.statusCode > 0 && this.statusCode / 100 != 2 && this.statusCode != 101) {
                    // NTLM and Kerberos get another round of the handshake before the status counts as an error
                    if (this.engine.getAuthScheme() != 4 && this.engine.getAuthScheme() != 5 || this.unauthorizedCount >= 2) {
                        this.errorMessage = "HTTP protocol error. " + this.statusCode;
                    }
                    else {
                        this.offlineTransport.validateRequest(this.timeoutWatch, method, body);
                    }
                }
                if (!StringUtils3.isNullOrEmpty(this.errorMessage)) {
                    this.throwFailure(new ConnectorException("CoreException", this.errorMessage));
                }
            }
            finally {
                // The response-side log flush runs even when validation throws.
                this.finishLogging(1);
            }
        }
        else {
            // Fresh header and cookie tables are created for each network send, so getters return
            // only this response's values.
            this.responseCookies = new Hashtable();
            this.responseHeaders = new Hashtable();
            this.requestSent = false;
            this.responseEnded = false;
            this.ensureEngine();
            // The host and scheme are parsed first, so a malformed URL fails before any engine
            // request state is set.
            this.applyUri(this.requestConfig.getUrl());
            this.engine.setUrl(this.requestConfig.getUrl());
            this.engine.setHttpVersion(this.requestConfig.getHttpVersion());
            this.engine.setTransferLimit((long)this.requestConfig.getTransferLimit());
            if (!StringUtils3.isNullOrEmpty(this.requestConfig.getRange())) {
                this.engine.setRange(this.requestConfig.getRange());
            }
            if (this.requestConfig.getPostDataStream() != null) {
                this.engine.setUploadStream(this.requestConfig.getPostDataStream());
            }
            if (this.requestConfig.useChunkedEncoding()) {
                this.engine.config("UseChunkedEncoding=true");
            }
            this.engine.setFollowRedirects(this.requestConfig.getFollowRedirects() ? 1 : 0);
            if (!StringUtils3.isNullOrEmpty(this.requestConfig.getAuthorization())) {
                this.engine.setAuthorization(this.requestConfig.getAuthorization());
            }
            if (!StringUtils3.isNullOrEmpty(this.requestConfig.getReferer())) {
                this.engine.setReferer(this.requestConfig.getReferer());
            }
            if (!StringUtils3.isNullOrEmpty(this.requestConfig.getAccept())) {
                this.engine.setAccept(this.requestConfig.getAccept());
            }
            if (!StringUtils3.isNullOrEmpty(this.requestConfig.getContentType())) {
                this.engine.setContentType(this.requestConfig.getContentType());
            }
            if (this.requestConfig.getCookies() != null) {
                final Enumeration keys = this.requestConfig.getCookies().keys();
                while (keys.hasMoreElements()) {
                    final String name = (String)keys.nextElement();
                    this.engine.addCookie(name, (String)this.requestConfig.getCookies().get(name));
                }
            }
            // buildHeaders ends every header with CRLF, and the substring drops the final one. For
            // example, {"X-A": "1"} gives "X-A: 1".
            if (this.requestConfig.getHeaders() != null && this.requestConfig.getHeaders().size() > 0) {
                final String headers = this.buildHeaders();
                this.engine.setOtherHeaders(headers.substring(0, headers.length() - 2));
            }
            else {
                this.engine.setOtherHeaders("");
            }
            // Falls back to bodyText encoded in the current charset when no raw bytes were set.
            byte[] array = this.bodyBytes;
            if (array == null) {
                array = StringUtils3.toBytes(this.bodyText, this.charset);
            }
            // Put, patch and delete share the last branch. The other names are handled here, and
            // head or unknown names set no body at all.
            if (!StringUtils3.equalsIgnoreCase(method, "patch") && !StringUtils3.equalsIgnoreCase(method, "put") && !StringUtils3.equalsIgnoreCase(method, "delete")) {
                if (StringUtils3.equalsIgnoreCase(method, "get")) {
                    if (!StringUtils3.isNullOrEmpty(this.requestConfig.getIfModifiedSince())) {
                        this.engine.setIfModifiedSince(this.requestConfig.getIfModifiedSince());
                    }
                    if (this.requestConfig.getOutputStream() != null) {
                        this.engine.setOutputStream(this.requestConfig.getOutputStream());
                    }
                    this.engine.setHttpMethod("GET");
                    // A GET with sendBodyWithGet and a body keeps GET on the engine but switches
                    // the local method to "POST", so the dispatch below calls engine.post and the
                    // body is sent.
                    if (this.requestConfig.sendBodyWithGet() && array != null) {
                        this.engine.setPostData(array);
                        method = "POST";
                    }
                }
                else if (method.equalsIgnoreCase("post")) {
                    final String encoding = StringUtils3.defaultIfEmpty(this.requestConfig.getEncoding(), "URL");
                    // The querystring encoding sends the form fields in the URL with GET. The new
                    // URL is written back into the message, and the local method stays "post", so
                    // the dispatch still calls engine.post.
                    if (encoding.equalsIgnoreCase("querystring")) {
                        final String url = this.requestConfig.getUrl() + "?" + encodeFormFieldsUrl(this.formFields);
                        this.requestConfig.setUrl(url);
                        this.engine.setUrl(url);
                        this.engine.setHttpMethod("GET");
                    }
                    else {
                        // An empty body is built from the form fields. For example, the default
                        // "URL" encoding with a="1" gives the bytes of "a=1".
                        if (array == null || array.length == 0) {
                            array = this.buildBody(encoding);
                        }
                        this.engine.setHttpMethod("POST");
                        this.engine.setPostData(array);
                    }
                }
                else if (method.equalsIgnoreCase("upload")) {
                    // The upload body always includes the file parts and replaces any body set
                    // earlier.
                    array = this.buildMultipartBody();
                    this.engine.setHttpMethod(this.requestConfig.getUploadMethod());
                    this.engine.setPostData(array);
                }
            }
            else {
                this.engine.setHttpMethod(method.toUpperCase());
                final String encoding2 = StringUtils3.defaultIfEmpty(this.requestConfig.getEncoding(), "URL");
                // With no body and no form fields, the URL-encoded form is empty, so a zero-length
                // body is posted.
                if (array == null || array.length == 0) {
                    array = this.buildBody(encoding2);
                }
                this.engine.setPostData(array);
            }
            if (this.requestConfig.getMaxRequestTime() > 0) {
                // Converts the limit from seconds to an absolute time in milliseconds. For
                // example, 30 gives now + 30000.
                final long deadline = System.currentTimeMillis() + this.requestConfig.getMaxRequestTime() * 1000L;
                this.timeoutWatch.setDeadline(deadline);
            }
            Exception failure = null;
            try {
                try {
                    if (method.equalsIgnoreCase("get")) {
                        this.engine.get(this.engine.getUrl());
                    }
                    else if (method.equalsIgnoreCase("head")) {
                        this.engine.head(this.engine.getUrl());
                    }
                    else if (method.equalsIgnoreCase("put")) {
                        this.engine.put(this.engine.getUrl());
                    }
                    else if (method.equalsIgnoreCase("delete")) {
                        // A DELETE with a body or an upload stream goes through engine.post with
                        // the method forced to DELETE. Only a DELETE without a body uses
                        // engine.delete.
                        if (array != null && array.length != 0) {
                            this.engine.setHttpMethod("DELETE");
                            this.engine.post(this.engine.getUrl());
                        }
                        else if (this.requestConfig.getPostDataStream() != null) {
                            this.engine.setHttpMethod("DELETE");
                            this.engine.post(this.engine.getUrl());
                        }
                        else {
                            this.engine.delete(this.engine.getUrl());
                        }
                    }
                    else {
                        this.engine.post(this.engine.getUrl());
                    }
                }
                catch (Exception ex) {
                    failure = ex;
                    // Channel errors and timeouts mark the connection broken, so releaseConnection
                    // discards it instead of pooling it.
                    if (ex instanceof ChannelException) {
                        this.connectionBroken = true;
                    }
                    else if (this.timeoutWatch.isTimedOut()) {
                        this.connectionBroken = true;
                    }
                    // When the request phase never started, no request line has been logged yet,
                    // so one is written here with the error.
                    if (!this.requestSent && this.logger != null) {
                        final String url = this.redact(this.engine.getUrl());
                        this.logger.log(2, LogCategory.HTTP_REQUEST.withConnId(this.connectionId).withQryId(this.queryId).withModExtra(this.instanceId), "{0} {1}. Error: {2}", this.engine.getHttpMethod().toUpperCase(), url, StringUtils3.exceptionMessage(ex));
                    }
                }
            }
            finally {
                // When the response phase never ran the status checks, they run here. This lets a
                // transport failure become a pending "Invalid HTTP response" error.
                if (!this.responseEnded) {
                    this.handleResponseError(failure);
                }
                if (failure != null) {
                    if (this.requestEventSink != null) {
                        this.requestEventSink.writeLength(1);
                    }
                    else if (this.responseEventSink != null) {
                        this.responseEventSink.sendNumber(1);
                    }
                    // The response log is not flushed here for 401 and 407.
                    if (this.statusCode != 401 && this.statusCode != 407) {
                        this.finishLogging(1);
                    }
                }
                // Errors are thrown in priority order: pendingException, then
                // pendingStatusException, then the send failure itself through throwFailure. A
                // completed send with an error status still throws through the pending exceptions.
                if (this.pendingException != null) {
                    throw this.pendingException;
                }
                if (this.pendingStatusException != null) {
                    throw this.pendingStatusException;
                }
                if (failure != null) {
                    this.throwFailure(failure);
                }
            }
        }
    }
    
    private void applyUri(final String url) throws ConnectorException {
        try {
            final URI uri = new URI(url);
            this.engine.setRemoteHost(uri.getHost());
            this.engine.setProtocol(uri.getScheme());
        }
        catch (URISyntaxException ex) {
            throw new ConnectorException("CoreException", StringUtils3.exceptionMessage(ex));
        }
    }
    
    /**
     * Requires an engine to be held, that is after ensureEngine and before the connection is
     * released.
     */
    public void writeTo(final OutputStream outputStream) {
        this.engine.setOutputStream(outputStream);
    }
    
    /**
     * Applies the request-side filter in header mode, using NULL_VALUE for the content type and
     * the OAuth field names. It is used for URLs and request header blocks.
     */
    private String redact(final String text) {
        return this.amazonOutputRedactor.transformWithExtras(text, OAuthRequestFilter.NULL_VALUE, OAuthRequestFilter.OAUTH_FIELD_NAMES);
    }
    
    /**
     * Direction 0 uses the request filter and content type, taken from requestUri offline or from
     * the engine otherwise. Direction 1 uses the response filter and the received content type.
     * Any other direction returns the text unchanged. With useContentType false, the filter runs
     * in header mode with the OAuth field names.
     */
    private String redactValue(final int direction, String text, final boolean useContentType) {
        String contentType = "";
        OAuthRequestFilter oAuthRequestFilter = null;
        if (direction == 0) {
            oAuthRequestFilter = this.amazonOutputRedactor;
            if (this.offlineTransport != null) {
                contentType = this.requestUri;
            }
            else {
                contentType = this.engine.getContentType();
            }
        }
        else if (direction == 1) {
            oAuthRequestFilter = this.amazonInputRedactor;
            contentType = this.getContentType();
        }
        if (oAuthRequestFilter != null) {
            String[] fieldNames = null;
            if (!useContentType) {
                contentType = OAuthRequestFilter.NULL_VALUE;
                fieldNames = OAuthRequestFilter.OAUTH_FIELD_NAMES;
            }
            text = oAuthRequestFilter.transformWithExtras(text, contentType, fieldNames);
        }
        return text;
    }
    
    /**
     * Each field becomes CRLF, the Content-Disposition header, an optional base64 marker for byte
     * values, a blank line, the value, CRLF and the delimiter decoded in the current charset. The
     * result is meant to follow the opening delimiter.
     */
    private String encodeMultipartFields(final List<FormField> list) throws ConnectorException {
        final StringBuffer sb = new StringBuffer();
        for (final FormField formField : list) {
            final String header = "Content-Disposition: form-data; name=\"" + formField.name + "\"\r\n" + ((formField.value instanceof byte[]) ? "Content-Transfer-Encoding: base64\r\n" : "") + "\r\n";
            sb.append("\r\n");
            sb.append(header);
            sb.append((formField.value instanceof byte[]) ? StringUtils3.toBase64((byte[])formField.value) : formField.value);
            sb.append("\r\n");
            sb.append(StringUtils3.decode(HttpRequest.multipartBoundaryBytes, this.charset));
        }
        return sb.toString();
    }
    
    /**
     * For "multipartformdata", compared case-insensitively, it builds delimiter, fields and two
     * closing bytes and sets the multipart content type on both engine and message. Unlike
     * buildMultipartBody, it leaves file parts out. Any other encoding gives the URL-encoded
     * fields.
     */
    private byte[] buildBody(final String encoding) throws ConnectorException {
        byte[] body = null;
        if (StringUtils3.equalsIgnoreCase(encoding, "multipartformdata")) {
            byte[] resized = resizeBytes(new byte[0], HttpRequest.multipartBoundaryBytes.length);
            copyInto(HttpRequest.multipartBoundaryBytes, resized, 0);
            if (this.formFields != null && this.formFields.size() > 0) {
                final byte[] fieldBytes = StringUtils3.toBytes(this.encodeMultipartFields(this.formFields), this.charset);
                final int length = resized.length;
                resized = resizeBytes(resized, resized.length + fieldBytes.length);
                copyInto(fieldBytes, resized, length);
            }
            final byte[] array = { 45, 45 };
            byte[] previous = resized;
            final int length2 = previous.length;
            resized = resizeBytes(previous, length2 + 2);
            copyInto(array, resized, length2);
            this.setContentType("multipart/form-data; boundary=\"" + "####CData.IHttpService.Boundary.CData.IHttpService####" + "\"");
            body = resized;
        }
        else {
            body = StringUtils3.toBytes(encodeFormFieldsUrl(this.formFields), this.charset);
        }
        return body;
    }
    
    /**
     * The content type is set before any bytes are built. The body is the opening delimiter, the
     * form fields, the file parts (each already ending in a delimiter) and the two closing bytes.
     */
    private byte[] buildMultipartBody() throws ConnectorException {
        this.setContentType("multipart/form-data; boundary=\"" + "####CData.IHttpService.Boundary.CData.IHttpService####" + "\"");
        byte[] array = resizeBytes(new byte[0], HttpRequest.multipartBoundaryBytes.length);
        copyInto(HttpRequest.multipartBoundaryBytes, array, 0);
        if (this.formFields != null && this.formFields.size() > 0) {
            final byte[] fieldBytes = StringUtils3.toBytes(this.encodeMultipartFields(this.formFields), this.charset);
            final int length = array.length;
            array = resizeBytes(array, array.length + fieldBytes.length);
            copyInto(fieldBytes, array, length);
        }
        if (this.multipartFileBytes != null && this.multipartFileBytes.length > 0) {
            final int length2 = array.length;
            array = resizeBytes(array, array.length + this.multipartFileBytes.length);
            copyInto(this.multipartFileBytes, array, length2);
        }
        final byte[] array2 = { 45, 45 };
        byte[] resized = array;
        final int length3 = resized.length;
        resized = resizeBytes(resized, length3 + 2);
        copyInto(array2, resized, length3);
        return resized;
    }
    
    /**
     * Updates both engine and message, so logging, redaction and the offline transport see the
     * same content type.
     */
    private void setContentType(final String contentType) {
        this.engine.setContentType(contentType);
        this.requestConfig.setContentType(contentType);
    }
    
    /**
     * Headers come out in Hashtable key order, which is not defined. An empty value is written as
     * a pair of double quotes.
     */
    private String buildHeaders() {
        final StringBuffer sb = new StringBuffer();
        final Enumeration keys = this.requestConfig.getHeaders().keys();
        while (keys.hasMoreElements()) {
            final String name = (String)keys.nextElement();
            final String value = (String)this.requestConfig.getHeaders().get(name);
            sb.append(name);
            sb.append(": ");
            if (StringUtils3.isNullOrEmpty(value)) {
                sb.append("\"\"");
            }
            else {
                sb.append(value);
            }
            sb.append("\r\n");
        }
        return sb.toString();
    }
    
    /**
     * Text buffers always accumulate. Hex buffers follow the caller's flag, and when that flag is
     * false the bytes are logged at once.
     */
    private void appendToLog(final LogBuffer logBuffer, final byte[] data, boolean buffered) {
        if (logBuffer == null) {
            return;
        }
        if (logBuffer.format == LogBuffer.formatText) {
            buffered = true;
        }
        this.appendToLogRange(logBuffer, data, 0, data.length, buffered);
    }
    
    /**
     * When a buffered chunk fits, it is copied in. Otherwise the current contents are flushed and
     * a new array of the same size replaces the old one. With the default 8192 bytes and 8000
     * already held, a 500-byte chunk flushes the 8000 and starts the new buffer with the 500,
     * while a 9000-byte chunk is logged directly. Unbuffered data is always logged as text.
     */
    private void appendToLogRange(final LogBuffer logBuffer, final byte[] array, final int offset, final int length, final boolean buffered) {
        if (logBuffer == null) {
            return;
        }
        if (logBuffer.data.length - logBuffer.count >= length && buffered) {
            System.arraycopy(array, offset, logBuffer.data, logBuffer.count, length);
            logBuffer.count += length;
        }
        else {
            if (logBuffer.count > 0) {
                logBuffer.logBuffer(3, this.logger);
            }
            logBuffer.count = 0;
            logBuffer.data = new byte[logBuffer.data.length];
            if (!buffered) {
                logBuffer.logRawBytes(3, this.logger, array, offset, length);
            }
            else if (length < logBuffer.data.length) {
                System.arraycopy(array, offset, logBuffer.data, 0, length);
                logBuffer.count += length;
            }
            else {
                logBuffer.logBytes(3, this.logger, array, offset, length);
            }
        }
    }
    
    /**
     * Direction 0 is the request phase and 1 the response phase. The request side resets its
     * buffer and logs the method and redacted URL at level 2. The response side resets its buffer,
     * switches it to hex for non-text content types, and lets finishLogging write the headers if
     * they are not logged here.
     */
    private void logHeaders(final int direction) {
        if (this.logger != null) {
            if (direction == 0) {
                if (this.requestLogBuffer != null) {
                    this.requestLogBuffer.count = 0;
                }
                final String url = this.redact(this.engine.getUrl());
                this.logger.log(2, LogCategory.HTTP_REQUEST.withConnId(this.connectionId).withQryId(this.queryId).withModExtra(this.instanceId), "{0} {1}", this.engine.getHttpMethod().toUpperCase(), url);
            }
            else {
                if (this.responseLogBuffer != null) {
                    this.responseLogBuffer.count = 0;
                    if (!this.requestConfig.isTextContentType(this.getContentType())) {
                        this.responseLogBuffer.format = LogBuffer.formatHex;
                        this.responseBodyRedacted = true;
                    }
                }
                this.headersLogged = false;
            }
            if (direction == 0) {
                if (this.logger.isEnabled(3, LogCategory.HTTP_REQUEST)) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("[");
                    if (this.pooledConnection.isReused()) {
                        sb.append("Reused");
                    }
                    else {
                        sb.append("New");
                    }
                    sb.append("]\r\n[HTTP Headers]\r\n");
                    sb.append("HTTP Auth Scheme: ").append(this.engine.getAuthScheme());
                    sb.append("\r\nUser: ").append(this.engine.getUser());
                    sb.append("\r\nPassword: ").append(StringUtils3.replaceAll(this.engine.getPassword(), ".", "*")).append("\r\n");
                    if (this.engine.getAuthScheme() == 4 && StringUtils3.isNullOrEmpty(this.engine.getUser()) && StringUtils3.isNullOrEmpty(this.engine.getPassword())) {
                        sb.append("NTLM: User and password were not specified, using credentials from the credential cache.\r\n");
                        if (this.statusCode == 401) {
                            sb.append("NTLM: The server requested authentication but credentials were not specified and none were found in credential cache.\r\n");
                        }
                    }
                    if (this.engine.getAuthScheme() == 5) {
                        sb.append("\r\nKerberos: ").append(this.engine.config("KerberosLog")).append("\r\n");
                    }
                    // Prefers the headers the engine reports as sent, and falls back to those
                    // captured from the offline transport.
                    final String sentHeaders = this.engine.config("SentHeaders");
                    String headers = sentHeaders;
                    if (StringUtils3.isNullOrEmpty(sentHeaders)) {
                        headers = this.offlineRequestHeaders.toString();
                    }
                    sb.append(this.redact(StringUtils3.formatHeaders(headers)));
                    sb.append("\r\n");
                    this.logger.log(3, LogCategory.HTTP_REQUEST.withConnId(this.connectionId).withQryId(this.queryId).withModExtra(this.instanceId), this.redact(sb.toString()));
                }
            }
            else if (this.logger.isEnabled(3, LogCategory.HTTP_RESPONSE)) {
                final StringBuffer sb2 = new StringBuffer();
                sb2.append("\r\n[HTTP Headers]");
                String receivedHeaders = this.engine.getReceivedHeaders();
                if (StringUtils3.isNullOrEmpty(receivedHeaders)) {
                    receivedHeaders = this.offlineResponseHeaders.toString();
                }
                sb2.append("\r\n").append(this.engine.getStatusLine()).append("\r\n").append(this.redactValue(1, StringUtils3.formatHeaders(receivedHeaders), false));
                this.logger.log(3, LogCategory.HTTP_RESPONSE.withConnId(this.connectionId).withQryId(this.queryId).withModExtra(this.instanceId), sb2.toString());
                this.headersLogged = true;
            }
        }
        // During an NTLM or Kerberos handshake after a 401, the response is reopened so that each
        // new response phase runs the status checks again.
        if ((this.engine.getAuthScheme() == 4 || this.engine.getAuthScheme() == 5) && this.unauthorizedCount >= 1) {
            this.responseEnded = false;
        }
        if (direction == 1 && !this.responseEnded) {
            this.handleResponseError(null);
        }
        else if (direction == 0) {
            this.requestSent = true;
        }
    }
    
    /**
     * Turns the current status, and any send failure, into held exceptions. Redirect statuses 301
     * and 302 leave the response open, so the final response is checked too. Later checks can
     * replace earlier ones, and a status of 400 or more also sets up the body error parser.
     */
    private void handleResponseError(final Exception ex) {
        if (this.statusCode != 301 && this.statusCode != 302) {
            this.responseEnded = true;
        }
        // Applies only when no status line arrived. For example, the message "Connection reset"
        // and host "h:443" give "Invalid HTTP response from h:443! Connection reset." A null
        // message or one containing "No such host is known" produces no error here.
        if (this.statusCode == 0 && StringUtils3.isNullOrEmpty(this.statusText)) {
            String value = "";
            String message = null;
            if (ex != null) {
                message = ex.getMessage();
            }
            boolean contains = false;
            if (message != null) {
                contains = !message.contains("No such host is known");
            }
            if (contains) {
                final StringBuilder sb = new StringBuilder();
                final String hostPort = ConnectionErrorHandler.getHostPort(this.requestConfig.getUrl());
                sb.append("Invalid HTTP response");
                if (!StringUtils3.isNullOrEmpty(hostPort)) {
                    sb.append(" from " + hostPort);
                }
                sb.append("!");
                if (message != null) {
                    sb.append(" ").append(message).append(".");
                }
                value = sb.toString();
                if (ex != null && this.logger != null) {
                    this.logger.log(2, LogCategory.HTTP_RESPONSE.withConnId(this.connectionId).withQryId(this.queryId).withModExtra(this.instanceId), "Error: " + value + " Stack: {0}", StringUtils3.stackTrace(ex));
                }
                (this.pendingException = new ConnectionException("500", value)).setErrorType(0);
            }
        }
        // A status listed in the message's error codes replaces any earlier pending error. For
        // example, 503 with "Service Unavailable" gives "Code: 503, Status: Service Unavailable."
        if (this.requestConfig.getErrorStatusCodes() != null && this.requestConfig.getErrorStatusCodes().length > 0) {
            for (int i = 0; i < this.requestConfig.getErrorStatusCodes().length; ++i) {
                if (this.statusCode == this.requestConfig.getErrorStatusCodes()[i]) {
                    final StringBuilder sb2 = new StringBuilder();
                    sb2.append("Code: ").append(this.statusCode).append(", Status: ").append(this.statusText).append(".");
                    final String value2 = sb2.toString();
                    if (ex != null && this.logger != null) {
                        this.logger.log(2, LogCategory.HTTP_RESPONSE.withConnId(this.connectionId).withQryId(this.queryId).withModExtra(this.instanceId), "Error: " + value2 + " Stack: {0}", StringUtils3.stackTrace(ex));
                    }
                    this.pendingException = new ConnectionException(this.statusCode + "", value2);
                }
            }
        }
        if (this.requestConfig.getInternalErrorCodes() != null && this.requestConfig.getInternalErrorCodes().length > 0) {
            for (int j = 0; j < this.requestConfig.getInternalErrorCodes().length; ++j) {
                if (this.statusCode == this.requestConfig.getInternalErrorCodes()[j]) {
                    // Listed internal codes produce text such as "503: Service Unavailable".
                    // doExecute throws this only when no pendingException exists.
                    this.pendingStatusException = new InternalException(this.statusCode + ": " + this.statusText);
                }
            }
        }
        if (this.statusCode >= 400) {
            try {
                String contentType = null;
                // A configured error content type overrides the response's own when choosing how
                // to parse the error body.
                if (!StringUtils3.isNullOrEmpty(this.requestConfig.getErrorContentType())) {
                    contentType = this.requestConfig.getErrorContentType();
                }
                else {
                    contentType = this.getContentType();
                }
                this.errorHandler = new HttpResponseParser2(contentType, this.requestConfig);
                this.errorHandled = true;
                // The parser's status error is used only when nothing more specific is pending. A
                // parser failure is written into the response log instead of being thrown.
                if (this.pendingException == null) {
                    this.pendingException = this.errorHandler.statusError(this.statusCode);
                }
            }
            catch (ConnectorException ex2) {
                if (this.logger != null) {
                    this.appendToLog(this.responseLogBuffer, this.exceptionBytes(ex2), false);
                }
            }
        }
    }
    
    /**
     * Closes one phase. The traffic recorder gets the phase first. The log buffers are flushed,
     * with text redaction when requested and the buffer is not already hex, and the response side
     * also ensures the headers are logged and writes the summary line. Finally errorMessage takes
     * the parser's message.
     */
    private void finishLogging(final int direction) {
        if (this.trafficRecorder != null) {
            this.trafficRecorder.recordPhase(this.engine, this.requestConfig, this.charset, direction, (String)this.responseHeaders.get("content-type"));
        }
        if (this.logger != null) {
            if (direction == 0) {
                if (this.logger.isEnabled(3, null) && this.requestLogBuffer != null && this.requestLogBuffer.count > 0) {
                    if (this.redactRequest && !this.requestBodyRedacted) {
                        this.logRedactedBody(direction, StringUtils3.bytesToString(this.requestLogBuffer.data, 0, this.requestLogBuffer.count));
                    }
                    this.requestLogBuffer.logBuffer(3, this.logger);
                }
            }
            else if (direction == 1) {
                if (this.logger.isEnabled(3, LogCategory.HTTP_RESPONSE)) {
                    if (!this.headersLogged) {
                        String receivedHeaders = this.engine.getReceivedHeaders();
                        if (StringUtils3.isNullOrEmpty(receivedHeaders)) {
                            receivedHeaders = this.offlineResponseHeaders.toString();
                        }
                        final StringBuilder sb = new StringBuilder();
                        sb.append("\r\n[HTTP Headers]");
                        sb.append("\r\n").append(this.engine.getStatusLine()).append("\r\n").append(this.redactValue(1, StringUtils3.formatHeaders(receivedHeaders), false));
                        this.logger.log(3, LogCategory.HTTP_RESPONSE.withConnId(this.connectionId).withQryId(this.queryId).withModExtra(this.instanceId), sb.toString());
                        this.headersLogged = true;
                    }
                    if (this.responseLogBuffer != null && this.responseLogBuffer.count > 0) {
                        if (this.redactResponse && !this.responseBodyRedacted) {
                            this.logRedactedBody(direction, StringUtils3.bytesToString(this.responseLogBuffer.data, 0, this.responseLogBuffer.count));
                        }
                        this.responseLogBuffer.logBuffer(3, this.logger);
                    }
                }
                if (this.engine != null) {
                    // The summary line is written at level 2 whenever an engine is held,
                    // independently of the level-3 body logging above.
                    this.logger.log(2, LogCategory.HTTP_RESPONSE.withConnId(this.connectionId).withQryId(this.queryId).withModExtra(this.instanceId), "{0}, {1} Bytes Transferred", this.engine.getStatusLine(), this.engine.config("BytesTransferred"));
                }
            }
        }
        if (this.errorHandled) {
            this.errorMessage = this.errorHandler.getMessage();
        }
    }
    
    /**
     * Replaces the buffer's raw contents with the redacted text in a fresh array. A conversion
     * failure logs the exception bytes immediately instead.
     */
    private void logRedactedBody(final int direction, final String body) {
        final String value = this.redactValue(direction, body, true);
        if (direction == 0) {
            if (this.requestLogBuffer != null) {
                this.requestLogBuffer.count = 0;
                this.requestLogBuffer.data = new byte[this.requestLogBuffer.data.length];
                try {
                    this.appendToLog(this.requestLogBuffer, StringUtils3.toUtf8Bytes(value), true);
                }
                catch (ConnectorException ex) {
                    this.appendToLog(this.requestLogBuffer, this.exceptionBytes(ex), false);
                }
            }
        }
        else if (this.responseLogBuffer != null) {
            this.responseLogBuffer.count = 0;
            this.responseLogBuffer.data = new byte[this.responseLogBuffer.data.length];
            try {
                this.appendToLog(this.responseLogBuffer, StringUtils3.toUtf8Bytes(value), true);
            }
            catch (ConnectorException ex2) {
                this.appendToLog(this.responseLogBuffer, this.exceptionBytes(ex2), false);
            }
        }
    }
    
    /**
     * Zero-length chunks are ignored. The traffic recorder always gets the raw chunk. Logging
     * applies the body logging flags described on their fields, with text redaction done chunk by
     * chunk. Response chunks then feed the error parser until it yields an exception.
     */
    private void handleBodyData(final int direction, byte[] data, final int offset, int length) {
        if (length == 0) {
            return;
        }
        if (this.trafficRecorder != null) {
            this.trafficRecorder.recordData(direction, data, offset, length);
        }
        if (this.logger != null && this.logger.isEnabled(3, null)) {
            if (direction == 0 && (this.requestBodyLogging == null || !this.requestBodyLogging)) {
                if (this.redactRequest && !this.requestBodyRedacted) {
                    try {
                        data = StringUtils3.toUtf8Bytes(this.redactValue(direction, StringUtils3.bytesToString(data, offset, length), true));
                    }
                    catch (ConnectorException ex) {
                        this.appendToLog(this.requestLogBuffer, this.exceptionBytes(ex), false);
                    }
                    // After redaction the new array length replaces the original chunk length.
                    length = data.length;
                }
                this.appendToLogRange(this.requestLogBuffer, data, offset, length, true);
            }
            else if (direction == 1 && (this.responseBodyLogging == null || !this.responseBodyLogging || this.loggedStatusCodes.contains(StringUtils3.intToString(this.statusCode)))) {
                if (this.redactResponse && !this.responseBodyRedacted) {
                    try {
                        data = StringUtils3.toUtf8Bytes(this.redactValue(direction, StringUtils3.bytesToString(data, offset, length), true));
                    }
                    catch (ConnectorException ex2) {
                        this.appendToLog(this.responseLogBuffer, this.exceptionBytes(ex2), false);
                    }
                    length = data.length;
                }
                this.appendToLogRange(this.responseLogBuffer, data, offset, length, true);
            }
        }
        if (direction == 1 && this.errorHandled && this.pendingException == null) {
            this.pendingException = this.errorHandler.parse(data, offset, length);
        }
    }
    
    /**
     * A redirect starts a new request, so header logging and the request buffer are reset.
     */
    private void logRedirect(final String url, final boolean[] accept) {
        if (this.logger != null && this.logger.isEnabled(2, LogCategory.HTTP_REQUEST)) {
            this.logger.log(2, LogCategory.HTTP_REQUEST.withConnId(this.connectionId).withQryId(this.queryId).withModExtra(this.instanceId), "Redirecting to {0}", url);
        }
        this.headersLogged = false;
        if (this.requestLogBuffer != null) {
            this.requestLogBuffer.count = 0;
        }
    }
    
    /**
     * Returns an empty array unless level-2 request logging is enabled. Otherwise it gives a
     * module prefix followed by the exception message in UTF-8.
     */
    private byte[] exceptionBytes(final ConnectorException ex) {
        byte[] array = new byte[0];
        if (this.logger != null && this.logger.isEnabled(2, LogCategory.HTTP_REQUEST)) {
            final StringBuilder sb = new StringBuilder();
            LogCategory.HTTP_REQUEST.withConnId(this.connectionId).withQryId(this.queryId).withModExtra(this.instanceId).build(sb);
            sb.append("Exception: ").append(StringUtils3.exceptionMessage(ex));
            try {
                array = StringUtils3.toUtf8Bytes(sb.toString());
            }
            catch (ConnectorException ex2) {}
        }
        return array;
    }
    
    /**
     * ConnectionErrorHandler may throw first for connection-level errors. Otherwise a stored
     * errorMessage is preferred over the derived one. A 401 throws NonTransientConfigException,
     * statuses from 100 to 600 throw ConnectorException with the code as text (503 becomes "503"),
     * and anything else, such as status 0, throws DataFormatException.
     */
    private void throwFailure(final Exception ex) throws ConnectorException {
        final String errorMessage = ConnectionErrorHandler.getErrorMessage(ex, (this.errorHandler == null) ? null : this.errorHandler.getMessage(), this.statusText, this.statusCode);
        ConnectionErrorHandler.throwIfConnectionError(ex, errorMessage, this.requestConfig.getUrl(), this.statusCode, this.statusText, this.requestConfig.getErrorOptions(), this.requestConfig.getErrorCallback());
        final String message = StringUtils3.defaultIfEmpty(this.errorMessage, errorMessage);
        if (this.logger != null) {
            this.logger.log(2, LogCategory.HTTP_RESPONSE.withConnId(this.connectionId).withQryId(this.queryId).withModExtra(this.instanceId), "Error: {0} Stack: {1}", message, StringUtils3.stackTrace(ex));
        }
        if (this.statusCode >= 100 && this.statusCode <= 600) {
            if (this.statusCode == 401) {
                throw new NonTransientConfigException("401", StringUtils3.defaultIfEmpty(message, "Error"));
            }
            throw new ConnectorException("" + this.statusCode, StringUtils3.defaultIfEmpty(message, "Error"));
        }
        else {
            throw new DataFormatException(StringUtils3.defaultIfEmpty(message, "Error"));
        }
    }
    
    /**
     * Builds the stored value with attributes in a fixed order. For example, value "abc" with path
     * "/" and secure gives "abc; path=/; secure". A second cookie of the same name turns the entry
     * into a Vector holding both.
     */
    private void addCookie(final String name, final String value, final String expires, final String domain, final String path, final boolean secure) {
        String cookie = value;
        if (!StringUtils3.isNullOrEmpty(expires)) {
            cookie = cookie + "; expires=" + expires;
        }
        if (!StringUtils3.isNullOrEmpty(domain)) {
            cookie = cookie + "; domain=" + domain;
        }
        if (!StringUtils3.isNullOrEmpty(path)) {
            cookie = cookie + "; path=" + path;
        }
        if (secure) {
            cookie += "; secure";
        }
        if (this.responseCookies.containsKey(name)) {
            if (this.responseCookies.get(name) instanceof Vector) {
                ((Vector)this.responseCookies.get(name)).add(cookie);
            }
            else {
                final Vector vector = new Vector();
                vector.add((String)this.responseCookies.get(name));
                vector.add(cookie);
                this.responseCookies.remove(name);
                this.responseCookies.put(name, vector);
            }
        }
        else {
            this.responseCookies.put(name, cookie);
        }
    }
    
    /**
     * Returns the trimmed charset parameter. For example, "text/html; charset=UTF-8" gives
     * "UTF-8". A parameter without exactly one '=' is skipped, and the result is "" when none is
     * found.
     */
    private static String getCharsetFromContentType(final String contentType) {
        final String none = "";
        if (!StringUtils3.isNullOrEmpty(contentType)) {
            final String[] parts = contentType.split(";");
            for (int i = 0; i < parts.length; ++i) {
                final String part = parts[i].trim();
                if (part.toLowerCase().startsWith("charset")) {
                    final String[] pair = part.split("=");
                    if (pair.length == 2) {
                        return pair[1].trim();
                    }
                }
            }
        }
        return none;
    }
    
    /**
     * Joins name=value pairs with '&'. Byte values are base64-encoded and strings are URL-encoded.
     * If encoding fails, the pair is left as "name=" with no value.
     */
    private static String encodeFormFieldsUrl(final List<FormField> list) {
        final StringBuffer sb = new StringBuffer();
        for (final FormField formField : list) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(formField.name);
            sb.append("=");
            try {
                sb.append((formField.value instanceof byte[]) ? StringUtils3.toBase64((byte[])formField.value) : StringUtils3.urlEncode((String)formField.value));
            }
            catch (DataFormatException ex) {
                continue;
            }
        }
        return sb.toString();
    }
    
    /**
     * Returns a new array of the requested size holding the first min(size, old length) bytes. For
     * example, growing 3 bytes to 5 leaves two zero bytes at the end.
     */
    private static byte[] resizeBytes(final byte[] array, final int size) {
        final byte[] array2 = new byte[size];
        int length = size;
        if (size >= array.length) {
            length = array.length;
        }
        for (int i = 0; i < length; ++i) {
            array2[i] = array[i];
        }
        return array2;
    }
    
    /**
     * Copying stops at the end of the destination. For example, a 5-byte source written at offset
     * 8 of a 10-byte array copies only 2 bytes.
     */
    private static void copyInto(final byte[] array, final byte[] array2, final int offset) {
        int length = array.length;
        if (array2.length - offset < length) {
            length = array2.length - offset;
        }
        for (int i = 0; i < length; ++i) {
            array2[offset + i] = array[i];
        }
    }
    
    /**
     * Maps verbosity 1 or less to 0, 2 to 1, 3 to 2, and anything higher to 3.
     */
    private static int toLogLevel(final int verbosity) {
        int level = 3;
        if (verbosity <= 1) {
            level = 0;
        }
        else if (verbosity == 2) {
            level = 1;
        }
        else if (verbosity == 3) {
            level = 2;
        }
        return level;
    }

    /**
     * Maps engine Kerberos levels 0 or less to 1, 1 to 2, 2 to 3, and higher to 4.
     */
    private static int toKrbLogLevel(final int level) {
        int result = 4;
        if (level <= 0) {
            result = 1;
        }
        else if (level == 1) {
            result = 2;
        }
        else if (level == 2) {
            result = 3;
        }
        return result;
    }
    
    /**
     * Returns the counter value before incrementing it. At 32767 it returns "32767" and resets the
     * counter to 1, so after the first pass ids restart at "1" and "0" is never issued again.
     */
    private static String nextId() {
        synchronized (HttpRequest.idLock) {
            int current = HttpRequest.idCounter;
            if (HttpRequest.idCounter >= 32767) {
                HttpRequest.idCounter = 0;
            }
            ++HttpRequest.idCounter;
            return current + "";
        }
    }
    
    /**
     * Case-insensitive check for gzip, compress or deflate. Null and every other value give false.
     */
    private static boolean isCompressed(final String encoding) {
        boolean compressed = false;
        if (StringUtils3.equalsIgnoreCase(encoding, "gzip") || StringUtils3.equalsIgnoreCase(encoding, "compress") || StringUtils3.equalsIgnoreCase(encoding, "deflate")) {
            compressed = true;
        }
        return compressed;
    }
    
    /**
     * Forwards the status when events are enabled, always records it, and resets the 401 counter.
     */
    void setStatus(final int code, final String text) {
        if (eventsEnabled) {
            if (requestEventSink != null) {
                requestEventSink.writeCodeText(code, text);
            }
            if (responseEventSink != null) {
                responseEventSink.sendStatus(code, text);
            }
        }
        this.statusCode = code;
        this.statusText = text;
        unauthorizedCount = 0;
    }
    
    void notifyStatusLine(final String statusLine, final int code, final String text) {
        if (eventsEnabled) {
            if (requestEventSink != null) {
                requestEventSink.writeNamedCount(statusLine, code, text);
            }
            if (responseEventSink != null) {
                responseEventSink.sendIndexedMessage(statusLine, code, text);
            }
        }
    }
    
    /**
     * Forwards the error when events are enabled and resets the 401 counter. It does not change
     * the stored status.
     */
    void notifyError(final int code, final String text) {
        if (eventsEnabled) {
            if (requestEventSink != null) {
                requestEventSink.writeStatusText(code, text);
            }
            if (responseEventSink != null) {
                responseEventSink.sendError(code, text);
            }
        }
        unauthorizedCount = 0;
    }
    
    /**
     * Adds the message to the telemetry span as "[code] text". The stored status is overwritten
     * unless StringUtils3.suppressErrorStatus says otherwise.
     */
    void notifyMessage(final int code, final String text) {
        if (telemetrySpan != null) {
            telemetrySpan.addEvent("[" + code + "] " + text);
        }
        if (eventsEnabled) {
            if (requestEventSink != null) {
                requestEventSink.writeIndexedText(code, text);
            }
            if (responseEventSink != null) {
                responseEventSink.sendMessage(code, text);
            }
        }
        if (!StringUtils3.suppressErrorStatus()) {
            this.statusCode = code;
            this.statusText = text;
        }
    }
    
    /**
     * In offline mode, prefixed names are unwrapped. For example,
     * "HttpOfflineTestResponseHeaders:Content-Type" becomes "Content-Type" and is captured for
     * logging. Request-prefixed headers are forwarded to the sinks but never stored as response
     * headers.
     */
    void onHeader(String name, String value) {
        boolean isResponseHeader = true;
        if (offlineTransport != null) {
            if (name.startsWith("HttpOfflineTestResponseHeaders:")) {
                name = name.substring("HttpOfflineTestResponseHeaders:".length());
                offlineResponseHeaders.append(name).append(": ").append(value).append("\r\n");
            }
            else if (name.startsWith("HttpOfflineTestRequestHeaders:")) {
                isResponseHeader = false;
                name = name.substring("HttpOfflineTestRequestHeaders:".length());
                offlineRequestHeaders.append(name).append(": ").append(value).append("\r\n");
            }
        }
        if (eventsEnabled) {
            if (requestEventSink != null) {
                requestEventSink.writePair(name, value);
            }
            if (responseEventSink != null) {
                responseEventSink.sendPair(name, value);
            }
        }
        if (!StringUtils3.equalsIgnoreCase(name, "Set-Cookie") && isResponseHeader) {
            // Repeated headers are joined. For example, "a" followed by "b" for the same name is
            // stored as "a,b".
            if (responseHeaders.containsKey(name.toLowerCase())) {
                value = responseHeaders.get(name.toLowerCase()) + "," + value;
            }
            responseHeaders.put(name.toLowerCase(), value);
        }
    }
    
    /**
     * When the engine follows redirects, the redirect is accepted and the header and cookie tables
     * are cleared, so they end up holding only the final response. With closeOnRedirect the
     * connection is marked broken and discarded on release.
     */
    void onRedirect(final String url, final boolean[] accept) {
        if (eventsEnabled) {
            if (requestEventSink != null) {
                requestEventSink.writeFlagged(url, accept);
            }
            if (responseEventSink != null) {
                responseEventSink.sendFlags(url, accept);
            }
        }
        if (engine.getFollowRedirects() == 1) {
            accept[0] = true;
            responseHeaders.clear();
            responseCookies.clear();
        }
        this.logRedirect(url, accept);
        if (this.requestConfig.closeOnRedirect()) {
            this.connectionBroken = true;
        }
    }
    
    /**
     * Forwards the cookie when events are enabled and always stores it.
     */
    void onCookie(final String name, final String value, final String expires, final String domain, final String path, final boolean secure) {
        if (eventsEnabled) {
            if (requestEventSink != null) {
                requestEventSink.writeRecord(name, value, expires, domain, path, secure);
            }
            if (responseEventSink != null) {
                responseEventSink.sendRecord(name, value, expires, domain, path, secure);
            }
        }
        addCookie(name, value, expires, domain, path, secure);
    }
    
    /**
     * Counts 401 status lines in the current handshake. setStatus and notifyError reset it, and
     * setStatusLine, logHeaders and doExecute read it.
     */
    private int unauthorizedCount = 0;
    
    /**
     * Requires telemetrySpan, which executeRequest sets. Digest hides the first 401 from the
     * sinks. NTLM and Kerberos hide the first two, so a 401, 401, 200 sequence forwards only the
     * 200. Other schemes and all non-401 codes forward at once. The status is recorded in every
     * case.
     */
    void setStatusLine(final String version, final int code, final String text) {
        this.telemetrySpan.setAttribute("http.response.status_code", "" + code);
        // 401 events are held back while the auth handshake is still running
        if (code == 401) {
            ++unauthorizedCount;
            if (engine.getAuthScheme() == 1) {
                if (unauthorizedCount > 1) {
                    eventsEnabled = true;
                }
                else {
                    eventsEnabled = false;
                }
            }
            else if (engine.getAuthScheme() != 4 && engine.getAuthScheme() != 5) {
                eventsEnabled = true;
            }
            else if (unauthorizedCount > 2) {
                eventsEnabled = true;
            }
            else {
                eventsEnabled = false;
            }
        }
        else {
            eventsEnabled = true;
        }
        if (eventsEnabled) {
            if (requestEventSink != null) {
                requestEventSink.writeNamedIndex(version, code, text);
            }
            if (responseEventSink != null) {
                responseEventSink.sendNamedIndexed(version, code, text);
            }
        }
        this.httpVersion = version;
        this.statusCode = code;
        this.statusText = text;
    }
    
    /**
     * Direction 0 is the request phase and 1 the response phase. logHeaders runs even when events
     * are suppressed.
     */
    void onPhaseStart(final int direction) {
        if (eventsEnabled) {
            if (requestEventSink != null) {
                requestEventSink.writeCode(direction);
            }
            if (responseEventSink != null) {
                responseEventSink.sendCode(direction);
            }
        }
        this.logHeaders(direction);
    }
    
    /**
     * finishLogging runs for the phase even when events are suppressed.
     */
    void onPhaseEnd(final int direction) {
        if (eventsEnabled) {
            if (requestEventSink != null) {
                requestEventSink.writeLength(direction);
            }
            if (responseEventSink != null) {
                responseEventSink.sendNumber(direction);
            }
        }
        this.finishLogging(direction);
    }
    
    /**
     * The request sink gets the whole array. For response data, the handler gets the engine's
     * received length instead, falling back to bytesTransferred in offline test mode when that
     * length is 0, and the same length goes to handleBodyData.
     */
    void onData(final int direction, final long bytesTransferred, final int percentDone, final byte[] array) {
        int length = array.length;
        if (eventsEnabled && array.length > 0) {
            if (requestEventSink != null) {
                requestEventSink.writeLongBlock(direction, bytesTransferred, percentDone, array);
            }
            if (responseEventSink != null) {
                if (direction == 1) {
                    length = this.engine.getReceivedLength();
                    if (length == 0 && !StringUtils3.isNullOrEmpty(this.requestConfig.getOfflineTestFile())) {
                        length = (int)bytesTransferred;
                    }
                }
                responseEventSink.sendBytes(direction, array, 0, length);
            }
        }
        this.handleBodyData(direction, array, 0, length);
    }
    
    void onInfo(final String message) {
        if (eventsEnabled) {
            if (requestEventSink != null) {
                requestEventSink.writeLabel(message);
            }
            if (responseEventSink != null) {
                responseEventSink.sendText(message);
            }
        }
    }
    
    /**
     * Decides whether a presented certificate is accepted. When the content processor is disabled
     * and nothing has accepted yet, the configured server certificate is matched, and any
     * exception leaves the flag unchanged. Otherwise the certificate is only logged. The processor
     * then gets the final say, and the data, mime and name are kept.
     */
    void onContent(final byte[] data, final String name, final String mime, final String status, final boolean[] accept) {
        if (!this.contentProcessor.isEnabled() && !accept[0]) {
            try {
                accept[0] = CertificateUtil.matchCertificate(requestConfig.getConnectionId(), requestConfig.getSslServerCert(), logger, data, accept[0]);
            }
            catch (Throwable t) {}
        }
        else {
            CertificateUtil.logUserAuthorizedCert(requestConfig.getConnectionId(), logger, requestConfig.getSslServerCert(), data, accept[0]);
        }
        contentProcessor.validateCertificate(logger, data, engine, accept);
        if (eventsEnabled) {
            if (requestEventSink != null) {
                requestEventSink.writeBlob(data, name, mime, status, accept);
            }
            if (responseEventSink != null) {
                responseEventSink.sendBlob(data, name, mime, status, accept);
            }
        }
        this.lastResponseBytes = data;
        this.responseMime = mime;
        this.responseName = name;
    }
    
    /**
     * Forwards only engine messages whose source is "Kerberos", with levels mapped through
     * toKrbLogLevel.
     */
    void log(final int level, final String message, final String source) {
        if (logger != null && source != null && source.equalsIgnoreCase("Kerberos")) {
            logger.log(toKrbLogLevel(level), LogCategory.KERBEROS.withConnId(connectionId).withQryId(queryId), message);
        }
    }

    /**
     * Fixed-size accumulation buffer for one log direction: count bytes of data are valid, format
     * selects text or hex output, and module tags the log lines.
     */
    class LogBuffer
    {
        public static final int formatText = 0;
        public static final int formatHex = 1;

        public int count = 0;
        public byte[] data = new byte[8192];
        public int format = 0;
        public ILogModule module;

        /**
         * Writes the valid part of the buffer as a single log entry. It does not reset count;
         * callers do that.
         */
        public void logBuffer(final int level, final ILogger logger) {
            if (logger != null && logger.isEnabled(level, module)) {
                final StringBuilder sb = new StringBuilder();
                if (format == LogBuffer.formatHex) {
                    sb.append(this.toHexDump(data, 0, count));
                }
                else {
                    sb.append(StringUtils3.bytesToString(data, 0, count));
                }
                logger.log(level, module, sb.toString());
            }
        }

        public void logBytes(final int level, final ILogger logger, final byte[] array, final int offset, final int length) {
            if (logger != null && logger.isEnabled(level, module)) {
                final StringBuilder sb = new StringBuilder();
                if (format == LogBuffer.formatHex) {
                    sb.append(this.toHexDump(array, offset, length));
                }
                else {
                    sb.append(StringUtils3.bytesToString(array, offset, length));
                }
                logger.log(level, module, sb.toString());
            }
        }

        /**
         * Ignores format and always writes the bytes as text.
         */
        public void logRawBytes(final int level, final ILogger logger, final byte[] array, final int offset, final int length) {
            if (logger != null && logger.isEnabled(level, module)) {
                final StringBuilder sb = new StringBuilder();
                sb.append(StringUtils3.bytesToString(array, offset, length));
                logger.log(level, module, sb.toString());
            }
        }

        /**
         * Writes bytes from start up to, but not including, end as two-digit uppercase hex, 16 per
         * row, after a leading CRLF. For example, the bytes 0x0A and 0xFF give "\r\n0A FF ".
         */
        private String toHexDump(final byte[] array, final int start, final int end) {
            int column = 0;
            final StringBuilder sb = new StringBuilder("\r\n");
            for (int k = start; k < end; ++k) {
                if (column >= 16) {
                    sb.append("\r\n");
                    column = 0;
                }
                sb.append(String.format("%02X", array[k])).append(" ");
                ++column;
            }
            return sb.toString();
        }
    }

    /**
     * A form entry whose value is either a String or a byte[]. The encoders check the type to
     * choose between URL or raw text and base64.
     */
    class FormField
    {
        public String name;
        public Object value;

        public FormField(final String name, final Object value) {
            this.name = name;
            this.value = value;
        }
    }
}
