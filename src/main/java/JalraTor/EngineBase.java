package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * The HTTP/1.1 client under HttpRequest, UsageReporter and UrlSender. It sends one request at a
 * time over a socket: TLS for https, through an HTTP proxy or a SOCKS or tunnel firewall when one
 * is set, and follows redirects as told. Each step goes to the listener as a WireWriter event: the
 * status line, every header and cookie, both bodies in chunks, each redirect and the server
 * certificate. Settings without a setter of their own are set and read through config.
 */
public class EngineBase {
    private static final int MAX_REDIRECTS = 20;

    private WireWriter listener;
    private final Map<String, String> settings = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> cookies = new LinkedHashMap<String, String>();

    private String url = "";
    private String httpMethod = "";
    private String protocol = "";
    private String remoteHost = "";
    private String contentType = "";
    private String httpVersion = "1.1";
    private String otherHeaders = "";
    private String authorization = "";
    private String referer = "";
    private String accept = "";
    private String range = "";
    private String ifModifiedSince = "";
    private String user = "";
    private String password = "";
    private int authScheme = 0;
    private byte[] postData;
    private InputStream uploadStream;
    private OutputStream outputStream;
    private int timeout = 60;
    private long transferLimit = 0L;
    private int followRedirects = 0;
    private int securityMode = 0;
    private Provider sslProvider;
    private KeyManager[] clientKeys;
    private final List<X509Certificate> trustedCerts = new java.util.ArrayList<X509Certificate>();

    private String proxyServer = "";
    private int proxyPort = 80;
    private int proxyAuthScheme = 0;
    private String proxyUser = "";
    private String proxyPassword = "";
    private int proxySsl = 0;
    private boolean proxyAutoDetect = false;
    private boolean firewallAutoDetect = false;

    private int firewallType = 0;
    private String firewallHost = "";
    private int firewallPort = 0;
    private String firewallUser = "";
    private String firewallPassword = "";

    private Socket socket;
    private boolean holdConnection = false;
    private String sentHeaders = "";
    private String statusLine = "";
    private String receivedHeaders = "";
    private int receivedLength = 0;
    private long bytesTransferred = 0L;
    private final ByteArrayOutputStream transferredData = new ByteArrayOutputStream();
    private String sslAuthType = "";

    public EngineBase(WireWriter listener) {
        this.listener = listener;
    }

    public void setListener(WireWriter listener) {
        this.listener = listener;
    }

    /**
     * "Name=value" stores a setting (surrounding quotes are dropped) and returns ""; a bare name
     * returns the setting's value, or the headers last sent, the body bytes last moved and the key
     * exchange of the last TLS handshake for SentHeaders, BytesTransferred and SSLAuthType.
     */
    public String config(String setting) {
        int eq = setting.indexOf('=');
        if (eq < 0) {
            String name = setting.trim();
            if (name.equalsIgnoreCase("SentHeaders")) {
                return sentHeaders;
            }
            if (name.equalsIgnoreCase("BytesTransferred")) {
                return String.valueOf(bytesTransferred);
            }
            if (name.equalsIgnoreCase("SSLAuthType")) {
                return sslAuthType;
            }
            String value = settings.get(name);
            return value == null ? "" : value;
        }
        String value = setting.substring(eq + 1).trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        settings.put(setting.substring(0, eq).trim(), value);
        return "";
    }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url == null ? "" : url; }
    public String getHttpMethod() { return httpMethod; }
    public void setHttpMethod(String httpMethod) { this.httpMethod = httpMethod == null ? "" : httpMethod; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public void setRemoteHost(String remoteHost) { this.remoteHost = remoteHost; }
    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType == null ? "" : contentType; }
    public void setHttpVersion(String httpVersion) { this.httpVersion = httpVersion; }
    public void setOtherHeaders(String otherHeaders) { this.otherHeaders = otherHeaders == null ? "" : otherHeaders; }
    public String getAuthorization() { return authorization; }
    public void setAuthorization(String authorization) { this.authorization = authorization == null ? "" : authorization; }
    public void setReferer(String referer) { this.referer = referer; }
    public void setAccept(String accept) { this.accept = accept; }
    public void setRange(String range) { this.range = range; }
    public void setIfModifiedSince(String ifModifiedSince) { this.ifModifiedSince = ifModifiedSince; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user == null ? "" : user; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password == null ? "" : password; }
    public int getAuthScheme() { return authScheme; }
    public void setAuthScheme(int authScheme) { this.authScheme = authScheme; }
    public void setPostData(byte[] postData) { this.postData = postData; }
    public void setUploadStream(InputStream uploadStream) { this.uploadStream = uploadStream; }
    public void setOutputStream(OutputStream outputStream) { this.outputStream = outputStream; }
    public void setTimeout(int seconds) { this.timeout = seconds; }
    public void setTransferLimit(long transferLimit) { this.transferLimit = transferLimit; }
    public int getFollowRedirects() { return followRedirects; }
    public void setFollowRedirects(int followRedirects) { this.followRedirects = followRedirects; }
    public void setSecurityMode(int securityMode) { this.securityMode = securityMode; }
    public void setSslProvider(Provider sslProvider) { this.sslProvider = sslProvider; }
    public void setSSLProvider(int provider) { settings.put("SSLProvider", String.valueOf(provider)); }
    public String getStatusLine() { return statusLine; }
    public String getReceivedHeaders() { return receivedHeaders; }
    public int getReceivedLength() { return receivedLength; }
    public byte[] getTransferredData() { return transferredData.toByteArray(); }

    public void addCookie(String name, String value) {
        cookies.put(name, value);
    }

    public void setProxy(String server, int port) {
        this.proxyServer = server == null ? "" : server;
        this.proxyPort = port;
    }

    public void setProxyAuthScheme(int scheme) { this.proxyAuthScheme = scheme; }
    public void setProxyUser(String proxyUser) { this.proxyUser = proxyUser; }
    public void setProxyPassword(String proxyPassword) { this.proxyPassword = proxyPassword; }
    public void setProxySsl(int proxySsl) { this.proxySsl = proxySsl; }
    public void setProxyAutoDetect(boolean proxyAutoDetect) { this.proxyAutoDetect = proxyAutoDetect; }
    public void setProxyServer(String proxyServer) { this.proxyServer = proxyServer == null ? "" : proxyServer; }
    public void setProxyPort(int proxyPort) { this.proxyPort = proxyPort; }

    public void resetFirewall() {
        firewallType = 0;
        firewallHost = "";
        firewallPort = 0;
        firewallUser = "";
        firewallPassword = "";
    }

    public void setFirewallType(int firewallType) { this.firewallType = firewallType; }
    public void setFirewallHost(String firewallHost) { this.firewallHost = firewallHost; }
    public void setFirewallPort(int firewallPort) { this.firewallPort = firewallPort; }
    public void setFirewallUser(String firewallUser) { this.firewallUser = firewallUser; }
    public void setFirewallPassword(String firewallPassword) { this.firewallPassword = firewallPassword; }
    public void setFirewallAutoDetect(boolean firewallAutoDetect) { this.firewallAutoDetect = firewallAutoDetect; }

    /**
     * Loads the client certificate's key from a key store file, or from the store's base64 text
     * when no such file exists, as PKCS12 and else JKS. The type code is not needed for that.
     */
    public void setSslClientCert(int storeType, String store, String storePassword, String subject) throws ConnectorException {
        char[] pass = storePassword == null ? new char[0] : storePassword.toCharArray();
        Exception last = null;
        for (String type : new String[] { "PKCS12", "JKS" }) {
            try (InputStream in = new java.io.File(store).isFile() ? new java.io.FileInputStream(store)
                    : new java.io.ByteArrayInputStream(Base64.getMimeDecoder().decode(store))) {
                KeyStore ks = KeyStore.getInstance(type);
                ks.load(in, pass);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pass);
                clientKeys = kmf.getKeyManagers();
                return;
            }
            catch (Exception ex) {
                last = ex;
            }
        }
        throw new ConnectorException("CoreException", "Unable to load the client certificate: " + last.getMessage(), last);
    }

    /**
     * Trusts the certificates in the file when the path names one; any other text is left to
     * addCertificate and the SSLServerCACerts setting.
     */
    public void loadCertFile(String path) throws ConnectorException {
        java.io.File file = new java.io.File(path);
        if (!file.isFile()) {
            return;
        }
        try {
            trustedCerts.addAll(parseCertificates(java.nio.file.Files.readAllBytes(file.toPath())));
        }
        catch (IOException ex) {
            throw new ConnectorException("CoreException", "Unable to read the certificate file " + path + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Trusts the PEM or base64 DER certificates in the text; the store type, password and
     * subject do not matter for such text.
     */
    public void addCertificate(int storeType, String text, String storePassword, String subject) throws ConnectorException {
        trustedCerts.addAll(parseCertificates(text.getBytes(StandardCharsets.ISO_8859_1)));
    }

    private static List<X509Certificate> parseCertificates(byte[] data) throws ConnectorException {
        List<X509Certificate> certs = new java.util.ArrayList<X509Certificate>();
        String text = new String(data, StandardCharsets.ISO_8859_1).trim();
        if (!text.contains("-----BEGIN") && text.matches("[A-Za-z0-9+/=\\s]+")) {
            data = Base64.getMimeDecoder().decode(text);
        }
        try {
            for (java.security.cert.Certificate c : java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCertificates(new java.io.ByteArrayInputStream(data))) {
                certs.add((X509Certificate) c);
            }
        }
        catch (CertificateException | IllegalArgumentException ex) {
            throw new ConnectorException("CoreException", "Invalid certificate: " + ex.getMessage(), ex);
        }
        return certs;
    }

    public void get(String url) throws ConnectorException {
        send(url, "GET", false);
    }

    public void head(String url) throws ConnectorException {
        send(url, "HEAD", false);
    }

    public void put(String url) throws ConnectorException {
        send(url, "PUT", true);
    }

    public void delete(String url) throws ConnectorException {
        send(url, "DELETE", false);
    }

    /**
     * Sends the body with the method set by setHttpMethod, POST when none is set.
     */
    public void post(String url) throws ConnectorException {
        send(url, StringUtils3.isNullOrEmpty(httpMethod) ? "POST" : httpMethod.toUpperCase(), true);
    }

    /**
     * A GET whose failure goes to the listener's error event instead of the caller.
     */
    public void sendRequest(String url) {
        try {
            get(url);
        }
        catch (Exception ex) {
            if (listener != null) {
                listener.writeStatusText(ex instanceof ConnectorException ? number(((ConnectorException) ex).getCode(), 0) : 0, ex.getMessage());
            }
        }
    }

    private static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        }
        catch (RuntimeException ex) {
            return fallback;
        }
    }

    public void dispose() {
        closeSocket();
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException ex) {
            }
            socket = null;
        }
    }

    /**
     * Runs one exchange and each redirect the listener accepts. 303, and 301 or 302 after a
     * POST, go on as a GET without a body. A status of 300 or more that is not followed raises
     * an error once its body has been read. Under NTLM the connection that carried the NEGOTIATE
     * message is kept for the answer to the server's challenge.
     */
    private void send(String target, String method, boolean withBody) throws ConnectorException {
        byte[] body = withBody ? requestBody() : null;
        String current = target;
        boolean digestTried = false;
        String digestHeader = null;
        String ntlmHeader = null;
        holdConnection = false;
        closeSocket();
        for (int hop = 0; ; hop++) {
            URI uri;
            try {
                uri = new URI(current);
            }
            catch (Exception ex) {
                throw new ConnectorException("CoreException", "Invalid URL: " + current, ex);
            }
            url = current;
            Response response;
            try {
                response = exchange(uri, method, body, digestHeader != null ? digestHeader : ntlmHeader);
            }
            catch (IOException ex) {
                holdConnection = false;
                closeSocket();
                throw new ChannelException(ex);
            }
            boolean negotiating = holdConnection;
            holdConnection = false;
            ntlmHeader = null;
            int code = response.code;
            String ntlmChallenge = code == 401 && negotiating && socket != null ? ntlmChallenge(response.headers.get("www-authenticate")) : null;
            if (ntlmChallenge != null) {
                ntlmHeader = ntlmAuthenticate(Base64.getDecoder().decode(ntlmChallenge));
                hop--;
                continue;
            }
            closeSocket();
            if (code == 401 && authScheme == 1 && !digestTried && response.challenge != null
                    && response.challenge.regionMatches(true, 0, "Digest", 0, 6)) {
                digestTried = true;
                digestHeader = digestAuthorization(response.challenge, method, pathOf(uri));
                hop--;
                continue;
            }
            String location = response.headers.get("location");
            if (code >= 300 && code < 400 && location != null && hop < MAX_REDIRECTS) {
                String next = uri.resolve(location.trim()).toString();
                boolean[] follow = new boolean[] { followRedirects == 1
                        || (followRedirects == 2 && StringUtils3.equalsIgnoreCase(uri.getScheme(), URI.create(next).getScheme())) };
                if (listener != null) {
                    listener.writeFlagged(next, follow);
                }
                if (follow[0]) {
                    if (code == 303 || ((code == 301 || code == 302) && "POST".equals(method))) {
                        method = "GET";
                        body = null;
                    }
                    current = next;
                    continue;
                }
            }
            if (code >= 300) {
                throw new ConnectorException(String.valueOf(code), "HTTP protocol error. " + code + " " + response.text);
            }
            return;
        }
    }

    private byte[] requestBody() throws ConnectorException {
        if (uploadStream == null) {
            return postData == null ? new byte[0] : postData;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (postData != null) {
                out.write(postData);
            }
            uploadStream.transferTo(out);
            return out.toByteArray();
        }
        catch (IOException ex) {
            throw new ConnectorException("CoreException", "Unable to read the upload stream: " + ex.getMessage(), ex);
        }
    }

    private static String pathOf(URI uri) {
        String path = StringUtils3.isNullOrEmpty(uri.getRawPath()) ? "/" : uri.getRawPath();
        return uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
    }

    static final class Response {
        int code;
        String text = "";
        String challenge;
        final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    }

    private Response exchange(URI uri, String method, byte[] body, String digestHeader) throws IOException, ConnectorException {
        boolean secure = "https".equalsIgnoreCase(uri.getScheme());
        String host = uri.getHost();
        int port = uri.getPort() > 0 ? uri.getPort() : (secure ? 443 : 80);
        InetSocketAddress proxy = proxyFor(uri, host);
        boolean tunnel = proxy != null && (secure || firewallType == 1 || proxySsl == 3);
        boolean viaProxy = proxy != null && !tunnel;
        if (socket == null || socket.isClosed()) {
            socket = connect(host, port, secure, proxy, tunnel);
        }
        OutputStream out = socket.getOutputStream();

        StringBuilder head = new StringBuilder();
        head.append(method).append(' ').append(viaProxy ? uri.toASCIIString() : pathOf(uri)).append(" HTTP/")
                .append("1.0".equals(httpVersion) ? "1.0" : "1.1").append("\r\n");
        head.append("Host: ").append(host).append(uri.getPort() > 0 ? ":" + port : "").append("\r\n");
        appendHeader(head, "User-Agent", settings.get("UserAgent"));
        appendHeader(head, "Accept", StringUtils3.isNullOrEmpty(accept) ? "*/*" : accept);
        appendHeader(head, "Referer", referer);
        appendHeader(head, "If-Modified-Since", ifModifiedSince);
        if (!StringUtils3.isNullOrEmpty(range)) {
            appendHeader(head, "Range", range.startsWith("bytes") ? range : "bytes=" + range);
        }
        if (!cookies.isEmpty()) {
            StringBuilder c = new StringBuilder();
            for (Map.Entry<String, String> e : cookies.entrySet()) {
                c.append(c.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
            }
            appendHeader(head, "Cookie", c.toString());
        }
        if (digestHeader != null) {
            appendHeader(head, "Authorization", digestHeader);
        }
        else if (!StringUtils3.isNullOrEmpty(authorization)) {
            appendHeader(head, "Authorization", authorization);
        }
        else if (authScheme == 0 && !StringUtils3.isNullOrEmpty(user)) {
            appendHeader(head, "Authorization", basic(user, password));
        }
        else if (authScheme == 4 && !StringUtils3.isNullOrEmpty(user)) {
            appendHeader(head, "Authorization", "NTLM " + Base64.getEncoder().encodeToString(NTLM_NEGOTIATE));
            holdConnection = true;
        }
        else if (authScheme == 5) {
            appendHeader(head, "Authorization", "Negotiate " + negotiateToken(host));
        }
        if (viaProxy) {
            appendHeader(head, "Proxy-Authorization", proxyAuthorization());
        }
        if (body != null) {
            appendHeader(head, "Content-Type", contentType);
            appendHeader(head, "Content-Length", String.valueOf(body.length));
        }
        appendHeader(head, "Connection", holdConnection ? "keep-alive" : "close");
        if (!StringUtils3.isNullOrEmpty(otherHeaders)) {
            head.append(otherHeaders.endsWith("\r\n") ? otherHeaders : otherHeaders + "\r\n");
        }
        head.append("\r\n");
        sentHeaders = head.toString();

        bytesTransferred = 0L;
        if (listener != null) {
            listener.writeCode(0);
        }
        out.write(sentHeaders.getBytes(StandardCharsets.ISO_8859_1));
        if (body != null && body.length > 0) {
            out.write(body);
            bytesTransferred = body.length;
            if (listener != null) {
                listener.writeLongBlock(0, body.length, 100, body);
            }
        }
        out.flush();
        if (listener != null) {
            listener.writeLength(0);
        }
        return readResponse(new java.io.BufferedInputStream(socket.getInputStream()), method);
    }

    private static void appendHeader(StringBuilder head, String name, String value) {
        if (!StringUtils3.isNullOrEmpty(value)) {
            head.append(name).append(": ").append(value).append("\r\n");
        }
    }

    private static String basic(String name, String secret) {
        return "Basic " + Base64.getEncoder().encodeToString((name + ":" + (secret == null ? "" : secret)).getBytes(StandardCharsets.UTF_8));
    }

    private String proxyAuthorization() {
        if (!StringUtils3.isNullOrEmpty(settings.get("ProxyAuthorization"))) {
            return settings.get("ProxyAuthorization");
        }
        if (firewallType == 1 && !StringUtils3.isNullOrEmpty(firewallUser)) {
            return basic(firewallUser, firewallPassword);
        }
        return proxyAuthScheme == 0 && !StringUtils3.isNullOrEmpty(proxyUser) ? basic(proxyUser, proxyPassword) : null;
    }

    /**
     * The HTTP proxy or tunnel firewall for this host, or null for a direct or SOCKS connection.
     * Hosts in ProxyExceptionsList (separated by ";" or ",", "*" as a wildcard) go direct.
     */
    private InetSocketAddress proxyFor(URI uri, String host) {
        if (firewallType == 1 && !StringUtils3.isNullOrEmpty(firewallHost)) {
            return InetSocketAddress.createUnresolved(firewallHost, firewallPort > 0 ? firewallPort : 80);
        }
        String exceptions = settings.get("ProxyExceptionsList");
        if (exceptions != null) {
            for (String pattern : exceptions.split("[;,]")) {
                String p = pattern.trim().toLowerCase();
                if (!p.isEmpty() && host.toLowerCase().matches(p.replace(".", "\\.").replace("*", ".*"))) {
                    return null;
                }
            }
        }
        if (!StringUtils3.isNullOrEmpty(proxyServer)) {
            return InetSocketAddress.createUnresolved(proxyServer, proxyPort > 0 ? proxyPort : 80);
        }
        if ((proxyAutoDetect || firewallAutoDetect) && ProxySelector.getDefault() != null) {
            List<Proxy> found = ProxySelector.getDefault().select(uri);
            for (Proxy p : found) {
                if (p.type() == Proxy.Type.HTTP && p.address() instanceof InetSocketAddress) {
                    return (InetSocketAddress) p.address();
                }
            }
        }
        return null;
    }

    /**
     * Opens the socket: through a SOCKS firewall (types 2 and 3) or an HTTP proxy, with a CONNECT
     * tunnel for https, for the tunnel firewall and for proxy SSL type 3 (tunnel), then TLS for
     * https.
     */
    private Socket connect(String host, int port, boolean secure, InetSocketAddress proxy, boolean tunnel) throws IOException, ConnectorException {
        int millis = timeout > 0 ? timeout * 1000 : 0;
        Socket s;
        if ((firewallType == 2 || firewallType == 3) && !StringUtils3.isNullOrEmpty(firewallHost)) {
            s = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(firewallHost, firewallPort > 0 ? firewallPort : 1080)));
            s.connect(InetSocketAddress.createUnresolved(host, port), millis);
        }
        else if (proxy != null) {
            s = new Socket();
            s.connect(new InetSocketAddress(proxy.getHostString(), proxy.getPort()), millis);
        }
        else {
            s = new Socket();
            s.connect(new InetSocketAddress(host, port), millis);
        }
        s.setSoTimeout(millis);
        if (tunnel) {
            tunnel(s, host, port);
        }
        if (!secure) {
            return s;
        }
        SSLSocket ssl = (SSLSocket) sslContext().getSocketFactory().createSocket(s, host, port, true);
        SSLParameters params = ssl.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        ssl.setSSLParameters(params);
        ssl.startHandshake();
        return ssl;
    }

    private void tunnel(Socket s, String host, int port) throws IOException, ConnectorException {
        StringBuilder req = new StringBuilder("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.1\r\n");
        req.append("Host: ").append(host).append(':').append(port).append("\r\n");
        appendHeader(req, "Proxy-Authorization", proxyAuthorization());
        req.append("\r\n");
        s.getOutputStream().write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
        s.getOutputStream().flush();
        InputStream in = s.getInputStream();
        String status = readLine(in);
        String[] parts = status == null ? new String[0] : status.split(" ", 3);
        while (status != null && !status.isEmpty()) {
            status = readLine(in);
        }
        if (parts.length < 2 || !parts[1].startsWith("2")) {
            throw new ConnectorException(parts.length > 1 ? parts[1] : "500", "The proxy refused the tunnel to " + host + ":" + port + ".");
        }
    }

    private SSLContext sslContext() throws IOException {
        try {
            SSLContext ctx = sslProvider != null ? SSLContext.getInstance("TLS", sslProvider) : SSLContext.getInstance("TLS");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509ExtendedTrustManager system = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509ExtendedTrustManager) {
                    system = (X509ExtendedTrustManager) tm;
                }
            }
            ctx.init(clientKeys, new TrustManager[] { new ServerCheck(system) }, new SecureRandom());
            return ctx;
        }
        catch (Exception ex) {
            throw new IOException("Unable to set up TLS: " + ex.getMessage(), ex);
        }
    }

    private interface SystemCheck {
        void run() throws CertificateException;
    }

    /**
     * Checks the server chain with the system trust store and host name, then lets the listener
     * see the certificate and the outcome; a chain that neither accepts is refused.
     */
    private final class ServerCheck extends X509ExtendedTrustManager {
        private final X509ExtendedTrustManager system;

        ServerCheck(X509ExtendedTrustManager system) {
            this.system = system;
        }

        private void decide(X509Certificate[] chain, String authType, CertificateException failure) throws CertificateException {
            sslAuthType = authType;
            if (failure != null && trusts(chain, authType)) {
                failure = null;
            }
            boolean[] accept = new boolean[] { failure == null };
            String status = failure == null ? "OK" : failure.getMessage();
            if (listener != null && chain.length > 0) {
                listener.writeBlob(encode(chain), chain[0].getSubjectX500Principal().getName(),
                        chain[0].getIssuerX500Principal().getName(), status, accept);
            }
            if (!accept[0]) {
                throw failure != null ? failure : new CertificateException("The server certificate was rejected.");
            }
        }

        /**
         * Whether the certificates added through loadCertFile, addCertificate or SSLServerCACerts
         * anchor the chain.
         */
        private boolean trusts(X509Certificate[] chain, String authType) {
            try {
                List<X509Certificate> anchors = new java.util.ArrayList<X509Certificate>(trustedCerts);
                if (!StringUtils3.isNullOrEmpty(settings.get("SSLServerCACerts"))) {
                    anchors.addAll(parseCertificates(settings.get("SSLServerCACerts").getBytes(StandardCharsets.ISO_8859_1)));
                }
                if (anchors.isEmpty()) {
                    return false;
                }
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                store.load(null, null);
                for (int i = 0; i < anchors.size(); i++) {
                    store.setCertificateEntry("trusted" + i, anchors.get(i));
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(store);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof javax.net.ssl.X509TrustManager) {
                        ((javax.net.ssl.X509TrustManager) tm).checkServerTrusted(chain, authType);
                        return true;
                    }
                }
            }
            catch (Exception ex) {
            }
            return false;
        }

        /**
         * The server certificate, followed by the rest of the chain when SSLIncludeCertChain is
         * set.
         */
        private byte[] encode(X509Certificate[] chain) throws CertificateException {
            if (!"true".equalsIgnoreCase(settings.get("SSLIncludeCertChain"))) {
                return chain[0].getEncoded();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (X509Certificate c : chain) {
                out.writeBytes(c.getEncoded());
            }
            return out.toByteArray();
        }

        /**
         * Runs the system check and decides on its outcome.
         */
        private void verify(X509Certificate[] chain, String authType, SystemCheck check) throws CertificateException {
            CertificateException failure = null;
            try {
                check.run();
            }
            catch (CertificateException ex) {
                failure = ex;
            }
            decide(chain, authType, failure);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket s) throws CertificateException {
            verify(chain, authType, () -> system.checkServerTrusted(chain, authType, s));
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            verify(chain, authType, () -> system.checkServerTrusted(chain, authType, engine));
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            verify(chain, authType, () -> system.checkServerTrusted(chain, authType));
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket s) throws CertificateException {
            system.checkClientTrusted(chain, authType, s);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            system.checkClientTrusted(chain, authType, engine);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            system.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return system.getAcceptedIssuers();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    /**
     * Reads the status line (skipping 100 Continue), the headers and the body: chunked, by
     * Content-Length, or up to the end of the connection. The body goes to the listener and to
     * the output stream, and stops at the transfer limit when one is set.
     */
    private Response readResponse(InputStream in, String method) throws IOException {
        Response response = new Response();
        String line;
        do {
            line = readLine(in);
            if (line == null) {
                throw new IOException("The connection closed before a response was received.");
            }
            if (!line.startsWith("HTTP/")) {
                throw new IOException("Invalid HTTP status line: " + line);
            }
            String[] parts = line.split(" ", 3);
            response.code = Integer.parseInt(parts[1].trim());
            response.text = parts.length > 2 ? parts[2] : "";
            StringBuilder raw = new StringBuilder();
            String header;
            while ((header = readLine(in)) != null && !header.isEmpty()) {
                raw.append(header).append("\r\n");
                int colon = header.indexOf(':');
                if (colon > 0 && response.code >= 200) {
                    String name = header.substring(0, colon).trim();
                    String value = header.substring(colon + 1).trim();
                    response.headers.merge(name, value, (a, b) -> a + "," + b);
                    if (name.equalsIgnoreCase("WWW-Authenticate") && response.challenge == null) {
                        response.challenge = value;
                    }
                }
            }
            statusLine = line;
            receivedHeaders = raw.toString();
        } while (response.code >= 100 && response.code < 200 && response.code != 101);

        if (listener != null) {
            listener.writeNamedIndex(statusLine.substring(5, statusLine.indexOf(' ')), response.code, response.text);
            for (String header : receivedHeaders.split("\r\n")) {
                int colon = header.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String name = header.substring(0, colon).trim();
                String value = header.substring(colon + 1).trim();
                listener.writePair(name, value);
                if (name.equalsIgnoreCase("Set-Cookie")) {
                    setCookie(value);
                }
            }
        }

        boolean noBody = "HEAD".equals(method) || response.code == 204 || response.code == 304;
        String length = response.headers.get("content-length");
        long total = length == null ? -1L : Long.parseLong(length.trim());
        boolean chunked = StringUtils3.equalsIgnoreCase(response.headers.get("transfer-encoding"), "chunked");
        bytesTransferred = 0L;
        transferredData.reset();
        if (listener != null) {
            listener.writeCode(1);
        }
        if (!noBody) {
            byte[] buffer = new byte[number(settings.get("InBufferSize"), 16384) > 0 ? number(settings.get("InBufferSize"), 16384) : 16384];
            if (chunked) {
                long size;
                while ((size = Long.parseLong(readLine(in).split(";")[0].trim(), 16)) > 0) {
                    if (!copy(in, size, total, buffer)) {
                        break;
                    }
                    readLine(in);
                }
            }
            else {
                copy(in, total, total, buffer);
            }
        }
        if (listener != null) {
            listener.writeLength(1);
        }
        if (!holdConnection || (!noBody && !chunked && total < 0) || StringUtils3.equalsIgnoreCase(response.headers.get("connection"), "close")) {
            closeSocket();
        }
        return response;
    }

    /**
     * Moves up to count bytes (all that is left when count is negative) to the listener and the
     * output stream. False once the transfer limit is reached.
     */
    private boolean copy(InputStream in, long count, long total, byte[] buffer) throws IOException {
        long left = count;
        while (left != 0) {
            int want = left < 0 ? buffer.length : (int) Math.min(buffer.length, left);
            if (transferLimit > 0) {
                want = (int) Math.min(want, transferLimit - bytesTransferred);
                if (want <= 0) {
                    return false;
                }
            }
            int n = in.read(buffer, 0, want);
            if (n < 0) {
                if (left > 0) {
                    throw new IOException("The connection closed before the whole response body was received.");
                }
                return true;
            }
            byte[] chunk = java.util.Arrays.copyOf(buffer, n);
            bytesTransferred += n;
            receivedLength = n;
            if (left > 0) {
                left -= n;
            }
            if (outputStream != null) {
                outputStream.write(chunk);
            } else {
                transferredData.write(chunk);
            }
            if (listener != null) {
                listener.writeLongBlock(1, bytesTransferred, total > 0 ? (int) (bytesTransferred * 100 / total) : 0, chunk);
            }
        }
        return true;
    }

    /**
     * Splits a Set-Cookie value into name, value, expires, domain, path and secure for the
     * listener's cookie event.
     */
    private void setCookie(String header) {
        String[] parts = header.split(";");
        int eq = parts[0].indexOf('=');
        String name = eq < 0 ? parts[0].trim() : parts[0].substring(0, eq).trim();
        String value = eq < 0 ? "" : parts[0].substring(eq + 1).trim();
        String expires = "";
        String domain = "";
        String path = "";
        boolean secure = false;
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            int at = part.indexOf('=');
            String key = at < 0 ? part : part.substring(0, at).trim();
            String val = at < 0 ? "" : part.substring(at + 1).trim();
            if (key.equalsIgnoreCase("expires")) {
                expires = val;
            }
            else if (key.equalsIgnoreCase("domain")) {
                domain = val;
            }
            else if (key.equalsIgnoreCase("path")) {
                path = val;
            }
            else if (key.equalsIgnoreCase("secure")) {
                secure = true;
            }
        }
        listener.writeRecord(name, value, expires, domain, path, secure);
    }

    /**
     * The SPNEGO token for the host: the KerberosToken setting as it stands, else one made with
     * the Kerberos credentials of KerberosCredentialsCacheFile, KerberosKeytabFile, the user and
     * password, or the default ticket cache when there is no password, for KerberosSPN ("HTTP/host" form) or HTTP@host. KerberosRealm with KerberosKDC
     * (and KerberosKDCPort) take the place of the krb5 configuration.
     */
    private String negotiateToken(String host) throws ConnectorException {
        if (!StringUtils3.isNullOrEmpty(settings.get("KerberosToken"))) {
            return settings.get("KerberosToken");
        }
        String realm = settings.get("KerberosRealm");
        String kdc = settings.get("KerberosKDC");
        if (!StringUtils3.isNullOrEmpty(realm) && !StringUtils3.isNullOrEmpty(kdc)) {
            System.setProperty("java.security.krb5.realm", realm);
            System.setProperty("java.security.krb5.kdc", StringUtils3.isNullOrEmpty(settings.get("KerberosKDCPort")) ? kdc : kdc + ":" + settings.get("KerberosKDCPort"));
        }
        String spn = settings.get("KerberosSPN");
        try {
            javax.security.auth.login.LoginContext login = new javax.security.auth.login.LoginContext("", null, callbacks -> {
                for (javax.security.auth.callback.Callback c : callbacks) {
                    if (c instanceof javax.security.auth.callback.NameCallback) {
                        ((javax.security.auth.callback.NameCallback) c).setName(user);
                    }
                    else if (c instanceof javax.security.auth.callback.PasswordCallback) {
                        ((javax.security.auth.callback.PasswordCallback) c).setPassword(password.toCharArray());
                    }
                }
            }, new javax.security.auth.login.Configuration() {
                @Override
                public javax.security.auth.login.AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                    Map<String, String> options = new TreeMap<String, String>();
                    options.put("refreshKrb5Config", "true");
                    if (!StringUtils3.isNullOrEmpty(settings.get("KerberosCredentialsCacheFile"))) {
                        options.put("useTicketCache", "true");
                        options.put("ticketCache", settings.get("KerberosCredentialsCacheFile"));
                    }
                    if (!StringUtils3.isNullOrEmpty(settings.get("KerberosKeytabFile"))) {
                        options.put("useKeyTab", "true");
                        options.put("keyTab", settings.get("KerberosKeytabFile"));
                    }
                    else if (StringUtils3.isNullOrEmpty(password)) {
                        options.put("useTicketCache", "true");
                        options.put("doNotPrompt", "true");
                    }
                    if (!StringUtils3.isNullOrEmpty(user)) {
                        options.put("principal", user);
                    }
                    return new javax.security.auth.login.AppConfigurationEntry[] { new javax.security.auth.login.AppConfigurationEntry(
                            "com.sun.security.auth.module.Krb5LoginModule", javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
                }
            });
            login.login();
            byte[] token = javax.security.auth.Subject.doAs(login.getSubject(), (java.security.PrivilegedExceptionAction<byte[]>) () -> {
                org.ietf.jgss.GSSManager manager = org.ietf.jgss.GSSManager.getInstance();
                org.ietf.jgss.GSSName name = StringUtils3.isNullOrEmpty(spn)
                        ? manager.createName("HTTP@" + host, org.ietf.jgss.GSSName.NT_HOSTBASED_SERVICE)
                        : manager.createName(spn, new org.ietf.jgss.Oid("1.2.840.113554.1.2.2.1"));
                org.ietf.jgss.GSSContext context = manager.createContext(name, new org.ietf.jgss.Oid("1.3.6.1.5.5.2"), null, org.ietf.jgss.GSSContext.DEFAULT_LIFETIME);
                try {
                    context.requestMutualAuth(true);
                    return context.initSecContext(new byte[0], 0, 0);
                }
                finally {
                    context.dispose();
                }
            });
            return Base64.getEncoder().encodeToString(token);
        }
        catch (Exception ex) {
            Throwable cause = ex instanceof java.security.PrivilegedActionException ? ex.getCause() : ex;
            throw new ConnectorException("CoreException", "Kerberos authentication failed: " + cause.getMessage(), cause);
        }
    }

    /** NTLM NEGOTIATE: unicode, OEM, request target, NTLM, always sign, extended session security. */
    private static final byte[] NTLM_NEGOTIATE = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0, 1, 0, 0, 0, 7, (byte) 0x82, 8, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private static String ntlmChallenge(String header) {
        if (header != null) {
            for (String part : header.split(",")) {
                if (part.trim().regionMatches(true, 0, "NTLM ", 0, 5)) {
                    return part.trim().substring(5).trim();
                }
            }
        }
        return null;
    }

    /**
     * The NTLM AUTHENTICATE message (MS-NLMP) answering the server's CHALLENGE, for a user given
     * as name or DOMAIN\name: NTLMv2 responses, or with UseNTLMv2=false NTLMv1 ones with extended
     * session security.
     */
    private String ntlmAuthenticate(byte[] challenge) throws ConnectorException {
        if (challenge.length < 32 || !new String(challenge, 0, 8, StandardCharsets.ISO_8859_1).equals("NTLMSSP\0") || le(challenge, 8, 4) != 2) {
            throw new ConnectorException("CoreException", "The server sent an invalid NTLM challenge.");
        }
        boolean unicode = (le(challenge, 20, 4) & 1) != 0;
        byte[] serverChallenge = java.util.Arrays.copyOfRange(challenge, 24, 32);
        byte[] targetInfo = new byte[0];
        if (challenge.length >= 48 && le(challenge, 44, 4) + le(challenge, 40, 2) <= challenge.length) {
            targetInfo = java.util.Arrays.copyOfRange(challenge, le(challenge, 44, 4), le(challenge, 44, 4) + le(challenge, 40, 2));
        }
        int slash = user.indexOf('\\');
        String domain = slash < 0 ? "" : user.substring(0, slash);
        String name = user.substring(slash + 1);
        byte[] clientChallenge = new byte[8];
        new SecureRandom().nextBytes(clientChallenge);
        try {
            org.bouncycastle.crypto.digests.MD4Digest md4 = new org.bouncycastle.crypto.digests.MD4Digest();
            byte[] secret = (password == null ? "" : password).getBytes(StandardCharsets.UTF_16LE);
            md4.update(secret, 0, secret.length);
            byte[] ntHash = new byte[16];
            md4.doFinal(ntHash, 0);
            ByteArrayOutputStream lm = new ByteArrayOutputStream();
            ByteArrayOutputStream nt = new ByteArrayOutputStream();
            if (!"false".equalsIgnoreCase(settings.get("UseNTLMv2"))) {
                byte[] key = hmacMd5(ntHash, (name.toUpperCase() + domain).getBytes(StandardCharsets.UTF_16LE));
                ByteArrayOutputStream blob = new ByteArrayOutputStream();
                blob.write(new byte[] { 1, 1, 0, 0, 0, 0, 0, 0 });
                long time = (System.currentTimeMillis() + 11644473600000L) * 10000L;
                for (int i = 0; i < 8; i++) {
                    blob.write((int) (time >>> (8 * i)));
                }
                blob.write(clientChallenge);
                blob.write(new byte[4]);
                blob.write(targetInfo);
                blob.write(new byte[4]);
                nt.write(hmacMd5(key, serverChallenge, blob.toByteArray()));
                blob.writeTo(nt);
                lm.write(hmacMd5(key, serverChallenge, clientChallenge));
                lm.write(clientChallenge);
            }
            else {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(serverChallenge);
                byte[] data = java.util.Arrays.copyOf(md5.digest(clientChallenge), 8);
                byte[] keys = java.util.Arrays.copyOf(ntHash, 21);
                javax.crypto.Cipher des = javax.crypto.Cipher.getInstance("DES/ECB/NoPadding");
                for (int k = 0; k < 21; k += 7) {
                    byte[] key = new byte[8];
                    key[0] = keys[k];
                    for (int i = 1; i < 7; i++) {
                        key[i] = (byte) (((keys[k + i - 1] & 0xff) << (8 - i)) | ((keys[k + i] & 0xff) >>> i));
                    }
                    key[7] = (byte) (keys[k + 6] << 1);
                    des.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "DES"));
                    nt.write(des.doFinal(data));
                }
                lm.write(clientChallenge);
                lm.write(new byte[16]);
            }
            java.nio.charset.Charset charset = unicode ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1;
            byte[][] fields = { lm.toByteArray(), nt.toByteArray(), domain.getBytes(charset), name.getBytes(charset), new byte[0], new byte[0] };
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            message.write(NTLM_NEGOTIATE, 0, 8);
            writeLe(message, 3, 4);
            int offset = 64;
            for (byte[] field : fields) {
                writeLe(message, field.length, 2);
                writeLe(message, field.length, 2);
                writeLe(message, offset, 4);
                offset += field.length;
            }
            writeLe(message, 0x00088200 | (unicode ? 1 : 2), 4);
            for (byte[] field : fields) {
                message.write(field);
            }
            return "NTLM " + Base64.getEncoder().encodeToString(message.toByteArray());
        }
        catch (Exception ex) {
            throw new ConnectorException("CoreException", "Cannot answer the NTLM challenge: " + ex.getMessage(), ex);
        }
    }

    private static byte[] hmacMd5(byte[] key, byte[]... parts) throws java.security.GeneralSecurityException {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacMD5");
        mac.init(new javax.crypto.spec.SecretKeySpec(key, "HmacMD5"));
        for (byte[] part : parts) {
            mac.update(part);
        }
        return mac.doFinal();
    }

    private static int le(byte[] data, int offset, int count) {
        int value = 0;
        for (int i = count - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }

    private static void writeLe(ByteArrayOutputStream out, int value, int count) {
        for (int i = 0; i < count; i++) {
            out.write(value >>> (8 * i));
        }
    }

    /**
     * The Digest answer (RFC 2617, MD5, qop "auth" when offered) to a WWW-Authenticate challenge.
     */
    private String digestAuthorization(String challenge, String method, String path) throws ConnectorException {
        Map<String, String> p = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]+)").matcher(challenge.substring(6));
        while (m.find()) {
            p.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
        }
        String realm = p.getOrDefault("realm", "");
        String nonce = p.getOrDefault("nonce", "");
        boolean qop = p.containsKey("qop") && p.get("qop").contains("auth");
        String cnonce = Long.toHexString(new SecureRandom().nextLong());
        String ha1 = md5(user + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + path);
        String answer = qop ? md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) : md5(ha1 + ":" + nonce + ":" + ha2);
        StringBuilder sb = new StringBuilder("Digest username=\"").append(user).append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(path).append("\", response=\"").append(answer).append('"');
        if (qop) {
            sb.append(", qop=auth, nc=00000001, cnonce=\"").append(cnonce).append('"');
        }
        if (p.containsKey("opaque")) {
            sb.append(", opaque=\"").append(p.get("opaque")).append('"');
        }
        return sb.toString();
    }

    private static String md5(String text) throws ConnectorException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (Exception ex) {
            throw new ConnectorException("CoreException", ex.getMessage(), ex);
        }
    }
}
