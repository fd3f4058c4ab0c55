package JalraTor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Desktop;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The OAuth 2.0 client behind the cloud clients. It gets an access token from the token URL with
 * the grant that its settings allow: the refresh token, the password of a user, the authorization
 * code that the user's browser brings back to a local web server (with PKCE), or the client's own
 * credentials. It keeps the payload of the JWT it was given for browsing by XPath.
 */
public class BaseProvider extends RestClient {

    protected static final byte[] defaultCertStore = ByteUtil.toBytes("MY");

    // Seconds an access token is taken as expired before the time the token URL gave.
    private static final int EXPIRY_MARGIN = 60;

    private final JsonWriter jwt;
    private final SecureRandom random = new SecureRandom();

    private boolean usePkce;
    private int pkceChallengeEncoding = 1;
    private boolean refreshing;
    private String authorizationUrl = "";
    private String tokenUrl = "";
    private String redirectUri = "";
    private String scope = "";
    private String clientId = "";
    private String clientSecret = "";
    private String credential = "";
    private String password = "";
    private String callbackUrl = "";
    private String refreshToken = "";
    private String passwordGrantUsername = "";
    private String certificateFile = "";
    private int authMode;
    private int logLevel = 1;

    private String token = "";
    private long tokenExpiresAt;
    private int accessTokenExpiration;
    private String authorizationTokenType = "";
    private String jwtPayload = "";
    private Vector params = new Vector();

    private int browserResponseTimeout;
    private boolean includeEmptyRedirectUri;
    private boolean reUseWebServer;
    private String webServerHost = "localhost";
    private int webServerPort;
    private String webServerResponse = "";
    private String webServerFailedResponse = "";
    private boolean sslEnabled;
    private int sslProvider;
    private Certificate2 certificate;

    private HttpServer webServer;
    private String expectedState = "";
    private final LinkedBlockingQueue<Map<String, String>> redirects = new LinkedBlockingQueue<Map<String, String>>();

    public BaseProvider(Object httpClient, Object logger) {
        super(httpClient, logger);
        jwt = new JsonWriter(httpClient, logger);
    }

    /**
     * Forgets the token and every setting, and stops the web server.
     */
    @Override
    public void reset() {
        super.reset();
        stopWebServer();
        usePkce = false;
        pkceChallengeEncoding = 1;
        refreshing = false;
        authorizationUrl = "";
        tokenUrl = "";
        redirectUri = "";
        scope = "";
        clientId = "";
        clientSecret = "";
        credential = "";
        password = "";
        callbackUrl = "";
        refreshToken = "";
        passwordGrantUsername = "";
        certificateFile = "";
        authMode = 0;
        token = "";
        tokenExpiresAt = 0;
        accessTokenExpiration = 0;
        authorizationTokenType = "";
        setJwt("");
        params.clear();
        browserResponseTimeout = 0;
        includeEmptyRedirectUri = false;
        reUseWebServer = false;
        webServerHost = "localhost";
        webServerPort = 0;
        webServerResponse = "";
        webServerFailedResponse = "";
        sslEnabled = false;
        sslProvider = 0;
        certificate = null;
    }

    public boolean isUsePkce() { return usePkce; }
    public void setUsePkce(boolean usePkce) { this.usePkce = usePkce; }

    /**
     * 1 sends the PKCE verifier itself as the challenge, 2 its SHA-256 hash (S256).
     */
    public int getPkceChallengeEncoding() { return pkceChallengeEncoding; }
    public void setPkceChallengeEncoding(int encoding) {
        if (encoding < 1 || encoding > 2)
            throw new ProtocolException(202, "Invalid PKCE challenge encoding, must be 1 or 2.");
        this.pkceChallengeEncoding = encoding;
    }

    /**
     * While refreshing, the next request gets a new token even when the one held has not expired.
     */
    public void setRefreshing(boolean refreshing) { this.refreshing = refreshing; }

    public void setAuthorizationUrl(String value) { authorizationUrl = textOf(value); }
    public void setTokenUrl(String value) { tokenUrl = textOf(value); }
    public void setRedirectUri(String value) { redirectUri = textOf(value); }
    public String getScope() { return scope; }
    public void setScope(String value) { scope = textOf(value); }
    public void setClientId(String value) { clientId = textOf(value); }
    public void setClientSecret(String value) { clientSecret = textOf(value); }
    public void setCallbackUrl(String value) { callbackUrl = textOf(value); }
    public String getRefreshToken() { return refreshToken; }
    public void setRefreshToken(String value) { refreshToken = textOf(value); }
    public String getCertificateFile() { return certificateFile; }

    /**
     * The user whose password the password grant sends, unless a password grant user name is set.
     */
    public void setCredential(String value) { credential = textOf(value); }

    @Override
    public void setPassword(String value) { password = textOf(value); }

    public int getAuthMode() { return authMode; }
    public void setAuthMode(int mode) { authMode = mode; }

    public int getAccessTokenExpiration() { return accessTokenExpiration; }
    public String getAuthorizationTokenType() { return authorizationTokenType; }
    public void setAuthorizationTokenType(String value) { authorizationTokenType = textOf(value); }

    /**
     * Seconds to wait for the browser to come back to the web server; 0 waits without limit.
     */
    public int getBrowserResponseTimeout() { return browserResponseTimeout; }
    public void setBrowserResponseTimeout(int seconds) { browserResponseTimeout = Math.max(0, seconds); }

    public boolean isIncludeEmptyRedirectUri() { return includeEmptyRedirectUri; }
    public void setIncludeEmptyRedirectUri(boolean value) { includeEmptyRedirectUri = value; }

    /**
     * The extra parameters, HeaderEntry name and value pairs, sent with the authorization and
     * token requests.
     */
    public Vector getParams() { return params; }

    public String getPasswordGrantUsername() { return passwordGrantUsername; }
    public void setPasswordGrantUsername(String value) { passwordGrantUsername = textOf(value); }

    public boolean isReUseWebServer() { return reUseWebServer; }
    public void setReUseWebServer(boolean value) { reUseWebServer = value; }
    public String getWebServerHost() { return webServerHost; }
    public void setWebServerHost(String value) { webServerHost = ByteUtil.isEmpty(value) ? "localhost" : value; }
    public int getWebServerPort() { return webServer != null ? webServer.getAddress().getPort() : webServerPort; }
    public void setWebServerPort(int port) { webServerPort = port; }
    public String getWebServerResponse() { return webServerResponse; }
    public void setWebServerResponse(String value) { webServerResponse = textOf(value); }
    public String getWebServerFailedResponse() { return webServerFailedResponse; }
    public void setWebServerFailedResponse(String value) { webServerFailedResponse = textOf(value); }
    public void setCertificate(Certificate2 certificate) { this.certificate = certificate; }
    public boolean isSslEnabled() { return sslEnabled; }
    public void setSslEnabled(boolean value) { sslEnabled = value; }
    public int getSslProvider() { return sslProvider; }
    public void setSslProvider(int value) { sslProvider = value; }

    // JWT

    public String getJwtPayload() { return jwtPayload; }
    public String getJwtXPath() { return jwt.getElementValue(); }
    public void setJwtXPath(String path) { jwt.setPath(path); }
    public String getJwtXText() { return jwt.getErrorMessage(); }
    public int getJwtXChildCount() { return jwt.getStackIndex(); }
    public String getJwtChildName(int index) { return ((JsonPathNode) jwt.getNameStack().get(index)).getKey(); }
    public String getJwtChildXText(int index) { return ((JsonPathNode) jwt.getNameStack().get(index)).getValue(); }
    public String getJwtXElement() { return jwt.getNamePath(); }
    public String getJwtXParent() { return jwt.getElementName(); }
    public String getJwtXSubTree() { return jwt.getTextValue(); }

    private void setJwt(String payload) {
        jwtPayload = payload;
        jwt.reset();
        jwt.setBuildDom(true);
        jwt.setInputFormat(3);
        if (payload.length() == 0) return;
        jwt.setSourceText(payload);
        jwt.process();
        jwt.setPath("/json");
    }

    /**
     * The payload of a token in the form header.payload.signature; "" for any other token.
     */
    static String jwtPayloadOf(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3) return "";
        try {
            return new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return "";
        }
    }

    // Settings

    /**
     * The settings that every provider knows (LogLevel); any other name is refused.
     */
    public String handleParam(PropertyReader reader) {
        if (reader.isNamed("LogLevel")) {
            if (reader.isGet()) return logLevel + "";
            logLevel = reader.getInt();
            return "";
        }
        return evaluateProperty(reader);
    }

    private void trace(int level, String message) {
        if (level <= logLevel) logWithLevel(level, message);
    }

    // Token

    /**
     * The access token, without its type: the one held while it has not expired, unless a refresh
     * is required or under way; else a new one from the token URL. 816 when the settings allow no
     * grant.
     */
    public String requestAccessToken(boolean refreshRequired) {
        boolean expired = tokenExpiresAt > 0 && System.currentTimeMillis() >= tokenExpiresAt;
        if (token.length() > 0 && !refreshRequired && !refreshing && !expired) {
            return token;
        }
        if (ByteUtil.isEmpty(tokenUrl)) {
            throw new ProtocolException(816, "No access token: the token URL is not set.");
        }

        Map<String, String> form = new HashMap<String, String>();
        String user = passwordGrantUsername.length() > 0 ? passwordGrantUsername : credential;
        if (refreshToken.length() > 0) {
            form.put("grant_type", "refresh_token");
            form.put("refresh_token", refreshToken);
        } else if (user.length() > 0) {
            form.put("grant_type", "password");
            form.put("username", user);
            form.put("password", password);
        } else if (authorizationUrl.length() > 0) {
            authorize(form);
        } else if (clientSecret.length() > 0) {
            form.put("grant_type", "client_credentials");
        } else {
            throw new ProtocolException(816, "No access token: no refresh token, user, authorization URL or client secret is set.");
        }
        if (scope.length() > 0 && !form.containsKey("code")) form.put("scope", scope);
        if (!form.containsKey("redirect_uri") && (redirectUri.length() > 0 || includeEmptyRedirectUri)) {
            form.put("redirect_uri", redirectUri);
        }
        if (clientId.length() > 0) form.put("client_id", clientId);
        if (clientSecret.length() > 0) form.put("client_secret", clientSecret);

        requestToken(form);
        refreshing = false;
        return token;
    }

    private void requestToken(Map<String, String> form) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            appendParam(body, field.getKey(), field.getValue());
        }
        for (int i = 0; i < params.size(); i++) {
            HeaderEntry param = (HeaderEntry) params.get(i);
            if (!ByteUtil.isEmpty(param.getName())) appendParam(body, param.getName(), param.getValue());
        }

        trace(2, "Requesting an access token from " + tokenUrl + " (" + form.get("grant_type") + ")");
        setContentType("application/x-www-form-urlencoded");
        executeRequest(tokenUrl, 2, body.toString(), false);
        readTokenResponse(getStatusCode(getStatusLine()), getTransferredText());
    }

    /**
     * Takes the token, its type, lifetime, refresh token, scope and JWT from the token URL's JSON
     * answer; an error answer throws with the error and its description.
     */
    void readTokenResponse(String status, String text) {
        JsonWriter reader = new JsonWriter(executor, connection);
        reader.setBuildDom(true);
        reader.setInputFormat(3);
        reader.setSourceText(text);
        try {
            reader.process();
        } catch (ProtocolException ex) {
            throw new ProtocolException(ex, 600, "The token URL answered " + status + " with no JSON: " + text);
        }
        String accessToken = valueOf(reader, "access_token");
        if (accessToken.length() == 0) {
            String error = valueOf(reader, "error");
            String description = valueOf(reader, "error_description");
            throw new ProtocolException(600, "The token URL answered " + status + ": "
                    + (error.length() > 0 ? error : text) + (description.length() > 0 ? ": " + description : ""));
        }

        token = accessToken;
        String type = valueOf(reader, "token_type");
        if (type.length() > 0) authorizationTokenType = type;
        String expiresIn = valueOf(reader, "expires_in");
        accessTokenExpiration = expiresIn.length() > 0 ? (int) parseLong(expiresIn) : 0;
        tokenExpiresAt = accessTokenExpiration > 0
                ? System.currentTimeMillis() + 1000L * Math.max(0, accessTokenExpiration - EXPIRY_MARGIN) : 0;
        String newRefreshToken = valueOf(reader, "refresh_token");
        if (newRefreshToken.length() > 0) refreshToken = newRefreshToken;
        String grantedScope = valueOf(reader, "scope");
        if (grantedScope.length() > 0) scope = grantedScope;

        String idToken = valueOf(reader, "id_token");
        setJwt(jwtPayloadOf(idToken.length() > 0 ? idToken : accessToken));
    }

    private static String valueOf(JsonWriter reader, String name) {
        if (!reader.isElementPresent("/json/" + name)) return "";
        reader.setPath("/json/" + name);
        return textOf(reader.getErrorMessage());
    }

    // Authorization code

    /**
     * Sends the user's browser to the authorization URL and waits on the web server for the code
     * it brings back, then puts the code grant in the form.
     */
    private void authorize(Map<String, String> form) {
        startWebServer();
        try {
            String redirect = redirectUri.length() > 0 ? redirectUri : callbackUrl.length() > 0 ? callbackUrl
                    : (sslEnabled ? "https" : "http") + "://" + webServerHost + ":" + getWebServerPort();
            String verifier = usePkce ? randomText(32) : "";
            expectedState = randomText(16);
            redirects.clear();

            StringBuilder url = new StringBuilder(authorizationUrl);
            url.append(authorizationUrl.indexOf('?') < 0 ? '?' : '&');
            url.append("response_type=code");
            appendParam(url, "client_id", clientId);
            appendParam(url, "redirect_uri", redirect);
            if (scope.length() > 0) appendParam(url, "scope", scope);
            appendParam(url, "state", expectedState);
            if (usePkce) {
                appendParam(url, "code_challenge", pkceChallenge(verifier));
                appendParam(url, "code_challenge_method", pkceChallengeEncoding == 2 ? "S256" : "plain");
            }
            for (int i = 0; i < params.size(); i++) {
                HeaderEntry param = (HeaderEntry) params.get(i);
                if (!ByteUtil.isEmpty(param.getName())) appendParam(url, param.getName(), param.getValue());
            }

            openBrowser(url.toString());
            Map<String, String> answer = waitForRedirect();
            if (answer.containsKey("error")) {
                throw new ProtocolException(600, "Authorization failed: " + answer.get("error")
                        + (answer.containsKey("error_description") ? ": " + answer.get("error_description") : ""));
            }

            form.put("grant_type", "authorization_code");
            form.put("code", answer.get("code"));
            form.put("redirect_uri", redirect);
            if (usePkce) form.put("code_verifier", verifier);
        } finally {
            if (!reUseWebServer) stopWebServer();
        }
    }

    private void openBrowser(String url) {
        trace(1, "Authorize in a browser: " + url);
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
            }
        } catch (Exception ex) {
            trace(2, "The browser could not be opened: " + ex.getMessage());
        }
    }

    private Map<String, String> waitForRedirect() {
        try {
            Map<String, String> answer = browserResponseTimeout > 0
                    ? redirects.poll(browserResponseTimeout, TimeUnit.SECONDS) : redirects.take();
            if (answer == null) {
                throw new ProtocolException(816, "No authorization came back within " + browserResponseTimeout + " seconds.");
            }
            return answer;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new ProtocolException(ex, 816, "Interrupted while waiting for the authorization.");
        }
    }

    String pkceChallenge(String verifier) {
        if (pkceChallengeEncoding != 2) return verifier;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (Exception ex) {
            throw new ProtocolException(ex);
        }
    }

    private String randomText(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    // Web server

    public boolean isWebServerActive() {
        return webServer != null;
    }

    /**
     * Listens on the web server host and port (any free port when 0) for the browser's redirect,
     * over TLS with the certificate when SSL is enabled.
     */
    public void startWebServer() {
        if (webServer != null) return;
        try {
            InetSocketAddress address = new InetSocketAddress(webServerHost, webServerPort);
            HttpServer server;
            if (sslEnabled) {
                HttpsServer https = HttpsServer.create(address, 0);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                server = https;
            } else {
                server = HttpServer.create(address, 0);
            }
            server.createContext("/", this::handleRedirect);
            server.start();
            webServer = server;
            trace(2, "The OAuth web server listens on port " + server.getAddress().getPort());
        } catch (IOException ex) {
            throw new ProtocolException(ex, 600, "The OAuth web server could not start: " + ex.getMessage());
        }
    }

    public void stopWebServer() {
        if (webServer == null) return;
        webServer.stop(0);
        webServer = null;
    }

    private SSLContext sslContext() {
        if (certificate == null || certificate.getPrivateKey() == null) {
            throw new ProtocolException(271, "The OAuth web server needs a certificate with a private key for SSL.");
        }
        try {
            char[] secret = new char[0];
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry("web", certificate.getPrivateKey(), secret,
                    new Certificate[] { certificate.getX509Certificate() });
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, secret);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (Exception ex) {
            throw new ProtocolException(ex, 271, "The OAuth web server's certificate cannot be used: " + ex.getMessage());
        }
    }

    /**
     * Answers the browser and hands the code, or the error, on to the waiting request. A redirect
     * whose state is not the one sent is answered as failed and not handed on.
     */
    private void handleRedirect(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        boolean valid = expectedState.length() > 0 && expectedState.equals(query.get("state"))
                && (query.containsKey("code") || query.containsKey("error"));
        boolean granted = valid && query.containsKey("code");
        String page = granted
                ? (webServerResponse.length() > 0 ? webServerResponse : "<html><body>Authorization complete. You may close this window.</body></html>")
                : (webServerFailedResponse.length() > 0 ? webServerFailedResponse : "<html><body>Authorization failed.</body></html>");
        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(granted ? 200 : 400, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        if (valid) {
            expectedState = "";
            redirects.offer(query);
        }
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<String, String>();
        if (query == null) return values;
        for (String pair : query.split("&")) {
            if (pair.length() == 0) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void appendParam(StringBuilder sb, String name, String value) {
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '?') sb.append('&');
        sb.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
    }

    private static String textOf(String value) {
        return value == null ? "" : value;
    }
}
