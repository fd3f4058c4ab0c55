package JalraTor;

import cdata.sql.ILogger;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The configuration of an HTTP request, read from the connection properties in a row: the url and
 * its headers, authentication and Kerberos settings, proxy, firewall and SSL settings, and the
 * rules by which a response counts as an error.
 */
public class HttpMessage {
    private final ResultRow row;
    private final ILogger logger;
    private String url;
    private String contentType;
    private int inBufferSize;
    private final Hashtable headers = new Hashtable();
    private final Hashtable cookies = new Hashtable();
    private InputStream postDataStream;
    private OutputStream outputStream;
    private String testName;
    private String kerberosEncryptionTypes;
    private final String[] otherOptions;
    private final Vector<String> errorPaths;
    private final Vector<String> valuePaths;
    private final Vector<ConnectionException> errorRules = new Vector<ConnectionException>();

    public HttpMessage(ResultRow row, ILogger logger) throws ConnectorException {
        this.row = row;
        this.logger = logger;
        this.url = text(ConnectionPropertyNames.URL);
        this.contentType = text(ConnectionPropertyNames.CONTENT_TYPE);
        this.inBufferSize = number(ConnectionPropertyNames.HTTP_IN_BUFFER_SIZE, 65536);
        this.kerberosEncryptionTypes = text(ConnectionPropertyNames.KERBEROS_ENCRYPTION_TYPES);
        int count = row.getAttributeCount(ConnectionPropertyNames.HEADER_NAME);
        for (int i = 0; i < count; i++) {
            String name = row.getAttributeAt(ConnectionPropertyNames.HEADER_NAME, i);
            if (!StringUtils3.isNullOrEmpty(name)) {
                this.headers.put(name, StringUtils3.defaultIfNull(row.getAttributeAt(ConnectionPropertyNames.HEADER_VALUE, i), ""));
            }
        }
        this.otherOptions = list("other", "[\r\n;]");
        this.errorPaths = new Vector<String>();
        for (String path : list(ConnectionPropertyNames.ERROR_CODE_PATH, ",")) this.errorPaths.add(path);
        this.valuePaths = new Vector<String>();
        for (String path : list(ConnectionPropertyNames.ERROR_MESSAGE_PATH, ",")) this.valuePaths.add(path);
        String[] rulePaths = list(ConnectionPropertyNames.ERROR_RETRY_PATH, ",");
        String[] ruleValues = list(ConnectionPropertyNames.ERROR_RETRY_VALUE, ",");
        String operator = StringUtils3.defaultIfEmpty(text(ConnectionPropertyNames.RETRY_MATCH), "EQUALS");
        int maximumRequests = number(ConnectionPropertyNames.ERROR_MAX_REQUEST_RETRIES, -1);
        int retryWaitTimeMs = number(ConnectionPropertyNames.ERROR_RETRY_WAIT_TIME, -1);
        // A path without a value of its own takes the last value given.
        for (int i = 0; i < rulePaths.length && ruleValues.length > 0; i++) {
            String value = ruleValues[Math.min(i, ruleValues.length - 1)];
            this.errorRules.add(new ConnectionException("500", rulePaths[i], operator, value, maximumRequests, retryWaitTimeMs));
        }
    }

    private String text(String key) {
        String value = null;
        try {
            value = row.getAttribute(key);
        } catch (ConnectorException ignored) {
        }
        return value == null ? null : value.trim();
    }

    private boolean flag(String key, boolean defaultValue) {
        String value = text(key);
        return StringUtils3.isNullOrEmpty(value) ? defaultValue : value.equalsIgnoreCase("true");
    }

    private int number(String key, int defaultValue) throws DataFormatException {
        return StringUtils3.parseInt(text(key), defaultValue);
    }

    private String[] list(String key, String separators) {
        ArrayList<String> items = new ArrayList<String>();
        String value = text(key);
        if (value != null) {
            for (String item : value.split(separators)) {
                if (item.trim().length() > 0) items.add(item.trim());
            }
        }
        return items.toArray(new String[0]);
    }

    private ArrayList<String> names(String key) {
        return new ArrayList<String>(Arrays.asList(list(key, ",")));
    }

    private int[] codes(String key) throws DataFormatException {
        String[] items = list(key, ",");
        int[] result = new int[items.length];
        for (int i = 0; i < items.length; i++) result[i] = StringUtils3.parseInt(items[i]);
        return result;
    }

    private Boolean optionalFlag(String key) {
        String value = text(key);
        return StringUtils3.isNullOrEmpty(value) ? null : Boolean.valueOf(value.equalsIgnoreCase("true"));
    }

    public ILogger getLogger() { return logger; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public String getContentType() { return contentType; }

    public void setContentType(String contentType) { this.contentType = contentType; }

    public int getInBufferSize() { return inBufferSize; }

    public void setInBufferSize(int inBufferSize) { this.inBufferSize = inBufferSize; }

    /**
     * The chunk size for streaming a response body: the in-buffer size.
     */
    public int getBufferSize() { return inBufferSize; }

    public void addHeader(String name, Object value) {
        headers.put(name, value == null ? "" : value.toString());
    }

    public Hashtable getHeaders() { return headers; }

    public Hashtable getRequestHeaders() { return headers; }

    /**
     * The value of the named header, whatever the case of its name; null when it is not set.
     */
    public String getHeader(String name) {
        Enumeration keys = headers.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.equalsIgnoreCase(name)) return (String) headers.get(key);
        }
        return null;
    }

    public Hashtable getCookies() { return cookies; }

    public Hashtable getCookieList() { return cookies; }

    public InputStream getPostDataStream() { return postDataStream; }

    public void setBody(InputStream body) { this.postDataStream = body; }

    /**
     * A stream body has no length up front, so it goes out chunked.
     */
    public boolean useChunkedEncoding() { return postDataStream != null; }

    /**
     * The response goes to the local file when one is set; it is opened on first use.
     */
    public OutputStream getOutputStream() throws ConnectorException {
        String localFile = text(ConnectionPropertyNames.LOCAL_FILE);
        if (outputStream == null && !StringUtils3.isNullOrEmpty(localFile)) {
            try {
                outputStream = new FileOutputStream(localFile);
            } catch (IOException e) {
                throw new ConnectorException("500", "Unable to open the local file " + localFile + ": " + e.getMessage());
            }
        }
        return outputStream;
    }

    /**
     * The test the offline transport replays: the one set last, else the offline test file.
     */
    public String getTestName() { return testName != null ? testName : getOfflineTestFile(); }

    public void setTestName(String testName) { this.testName = testName; }

    public String getOfflineTestFile() { return text(ConnectionPropertyNames.HTTP_TEST_FILE); }

    public String getTrafficLog() { return text(ConnectionPropertyNames.GEN_HTTP_TEST_FILE); }

    /**
     * Whether the offline test file is always split on CRLF, rather than on the line ends it holds.
     */
    public boolean isStrict() { return flag("__httpteststrict", false); }

    /**
     * Whether offline test text is compared and replayed as it stands: not trimmed, no CRLF added.
     */
    public boolean isPlainText() { return flag("__httptestplaintext", false); }

    public String[] getOtherOptions() { return otherOptions; }

    /**
     * Whether the other options hold the given Name=value, ignoring case and blanks around '='.
     */
    public boolean hasOption(String option) {
        String wanted = option.replaceAll("\\s*=\\s*", "=");
        for (String other : otherOptions) {
            if (other.replaceAll("\\s*=\\s*", "=").equalsIgnoreCase(wanted)) return true;
        }
        return false;
    }

    public boolean sendBodyWithGet() { return hasOption(ConnectionPropertyNames.ALLOW_GET_WITH_POST_DATA + "=true"); }

    public boolean useInternalKerberos() { return hasOption(ConnectionPropertyNames.USE_INTERNAL_SECURITY_API + "=true"); }

    public String getUser() { return text(ConnectionPropertyNames.USER); }

    public String getPassword() { return text(ConnectionPropertyNames.PASSWORD); }

    public String getAuthScheme() { return text(ConnectionPropertyNames.AUTH_SCHEME); }

    public boolean useNtlmV1() { return flag(ConnectionPropertyNames.USE_NTLM_V1, false); }

    public String getAuthorization() { return text(ConnectionPropertyNames.AUTHENTICATION); }

    public String getKerberosSpn() { return text(ConnectionPropertyNames.KERBEROS_SPN); }

    public String getKerberosRealm() { return text(ConnectionPropertyNames.KERBEROS_REALM); }

    public String getKerberosKdc() { return text(ConnectionPropertyNames.KERBEROS_KDC); }

    public String getKerberosServiceRealm() { return text(ConnectionPropertyNames.KERBEROS_SERVICE_REALM); }

    public String getKerberosServiceKdc() { return text(ConnectionPropertyNames.KERBEROS_SERVICE_KDC); }

    public String getKerberosToken() { return text(ConnectionPropertyNames.KERBEROS_TOKEN); }

    public String getKerberosTicketCache() { return text(ConnectionPropertyNames.KERBEROS_TICKET_CACHE); }

    public String getKerberosKeytab() { return text(ConnectionPropertyNames.KERBEROS_KEYTAB_FILE); }

    public String getKerberosEncryptionTypes() { return kerberosEncryptionTypes; }

    public void setKerberosEncryptionTypes(String kerberosEncryptionTypes) { this.kerberosEncryptionTypes = kerberosEncryptionTypes; }

    public boolean useKerberosTcp() { return flag(ConnectionPropertyNames.KERBEROS_USE_TCP, false); }

    public String getProxyAutoDetect() { return text("proxyautodetect"); }

    public String getProxyServer() { return text("proxyserver"); }

    public int getProxyPort() throws DataFormatException { return number("proxyport", 80); }

    public String getProxyAuthScheme() { return text("proxyauthscheme"); }

    public String getProxyUser() { return text("proxyuser"); }

    public String getProxyPassword() { return text("proxypassword"); }

    public String getProxyAuthorization() { return text("proxyauthorization"); }

    public String getProxySsl() { return text("proxyssltype"); }

    public String getProxyExceptions() { return text("proxyexceptions"); }

    public String getFirewallType() { return text("firewalltype"); }

    public String getFirewallHost() { return text("firewallserver"); }

    public int getFirewallPort() throws DataFormatException { return number("firewallport", 0); }

    public String getFirewallUser() { return text("firewalluser"); }

    public String getFirewallPassword() { return text("firewallpassword"); }

    /**
     * The security provider named by the sslprovider property, null when none is named or
     * installed.
     */
    public Provider getSslProvider() {
        String name = text("sslprovider");
        return StringUtils3.isNullOrEmpty(name) ? null : Security.getProvider(name);
    }

    public String getSslClientCert() { return text("sslclientcert"); }

    public String getSslClientCertType() { return text("sslclientcerttype"); }

    /**
     * The client certificate store type when it is given as a number, -1 when it is given by name.
     */
    public int getSslClientCertTypeCode() {
        String type = getSslClientCertType();
        if (type == null || !type.matches("\\d+")) return -1;
        return Integer.parseInt(type);
    }

    public String getSslClientCertPassword() { return text("sslclientcertpassword"); }

    public String getSslClientCertSubject() { return text("sslclientcertsubject"); }

    public String getSslServerCert() { return text("sslservercert"); }

    public ContentProcessor getContentProcessor() { return ContentProcessors.forServerCert(getSslServerCert()); }

    public String getCharset() { return StringUtils3.defaultIfEmpty(text(ConnectionPropertyNames.CHARSET), "utf-8"); }

    public String getEncoding() { return text(ConnectionPropertyNames.CONTENT_ENCODING); }

    public String getUserAgent() { return text("useragent"); }

    public int getTimeout() throws DataFormatException { return number("timeout", 60); }

    public int getMaxRequestTime() throws DataFormatException { return number("maxrequesttime", 0); }

    public int getTransferLimit() throws DataFormatException { return number(ConnectionPropertyNames.TRANSFER_DATA_LIMIT, 0); }

    public String getHttpVersion() { return StringUtils3.defaultIfEmpty(text(ConnectionPropertyNames.HTTP_VERSION), "1.1"); }

    public String getUploadMethod() { return StringUtils3.defaultIfEmpty(text("uploadmethod"), "POST"); }

    public String getRange() { return text("range"); }

    public String getReferer() { return text(ConnectionPropertyNames.REFERER); }

    public String getAccept() { return text(ConnectionPropertyNames.ACCEPT); }

    public String getIfModifiedSince() { return text(ConnectionPropertyNames.IF_MODIFIED_SINCE); }

    public boolean getFollowRedirects() { return flag(ConnectionPropertyNames.FOLLOW_REDIRECTS, true); }

    /**
     * Without keep-alive a redirect closes the connection it came on.
     */
    public boolean closeOnRedirect() { return !flag(ConnectionPropertyNames.USE_HTTP_KEEP_ALIVE, true); }

    public String getPoolKey() { return text(ConnectionPropertyNames.CONNECTION_POOL_KEY); }

    /**
     * Pooled connections are kept alive, so pooling needs keep-alive and a pool key.
     */
    public boolean usePooling() {
        return flag(ConnectionPropertyNames.USE_HTTP_KEEP_ALIVE, true) && !StringUtils3.isNullOrEmpty(getPoolKey());
    }

    /**
     * Whether connections are pooled apart from those that check the server certificate the
     * ordinary way: they accept only the server certificate that is set.
     */
    public boolean getPoolSettings() { return !StringUtils3.isNullOrEmpty(getSslServerCert()); }

    public boolean redactRequestBody() { return flag(ConnectionPropertyNames.HIDING_REQUEST, false); }

    public boolean redactResponseBody() { return flag(ConnectionPropertyNames.HIDING_RESPONSE, false); }

    public Boolean getRequestBodyLogging() { return optionalFlag("requestbodylogging"); }

    public Boolean getResponseBodyLogging() { return optionalFlag("responsebodylogging"); }

    /**
     * Names of the request headers whose values are redacted in the log.
     */
    public ArrayList<String> getRequestFilter() { return names("requestfilter"); }

    /**
     * Pattern and replacement, two by two, applied to the logged request.
     */
    public ArrayList<String> getRequestFilterPairs() { return names("requestfilterpairs"); }

    public ArrayList<String> getResponseFilter() { return names("responsefilter"); }

    public ArrayList<String> getResponseFilterPairs() { return names("responsefilterpairs"); }

    /**
     * Status codes whose response body is still logged while response body logging is set.
     */
    public ArrayList<String> getLoggedStatusCodes() { return names("loggedstatuscodes"); }

    public String getConnectionId() { return text("connectionid"); }

    public String getQueryId() { return text("queryid"); }

    /**
     * Whether a body of the given content type is text; one with no type counts as text.
     */
    public boolean isTextContentType(String contentType) {
        String mime = StringUtils3.getMimeType(contentType);
        return mime.isEmpty() || mime.startsWith("text/") || mime.contains("json") || mime.contains("xml")
            || mime.contains("javascript") || mime.equals("application/x-www-form-urlencoded");
    }

    /**
     * Status codes that fail the request with a ConnectionException, so that it may be retried.
     */
    public int[] getErrorStatusCodes() throws DataFormatException { return codes(ConnectionPropertyNames.RETRY_STATUS_CODES); }

    /**
     * Status codes that mean the key asked for is not there.
     */
    public int[] getInternalErrorCodes() throws DataFormatException { return codes(ConnectionPropertyNames.KEY_NOT_FOUND_STATUS_CODES); }

    /**
     * The content type an error body is parsed as, when it is not the response's own.
     */
    public String getErrorContentType() { return text(ConnectionPropertyNames.ERROR_MESSAGE_ENCODING); }

    /**
     * Whether common connection errors after connecting fail with a ConnectionException, which is
     * retried.
     */
    public boolean getErrorOptions() { return flag(ConnectionPropertyNames.RETRY_ON_COMMON_ERROR, false); }

    /**
     * Server error messages that are mapped to a ConnectionException.
     */
    public String[] getErrorCallback() { return list(ConnectionPropertyNames.PLATFORM_ERRORS, "[\r\n;]"); }

    public Vector<String> getErrorPaths() { return errorPaths; }

    public Vector<String> getValuePaths() { return valuePaths; }

    public Vector<ConnectionException> getErrorRules() { return errorRules; }
}
