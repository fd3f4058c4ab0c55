/*
 * Setters keep the bucket, region, provider and object data here, while connection, proxy and
 * firewall settings go straight to the owned EngineBase. getObject and putObject both go through
 * send, which refreshes role credentials when needed, builds the URL, signs the request and runs
 * it, then reads the response bytes back from the engine. Credentials and their expiry stay in
 * fields between calls, so one instance reuses them until they near expiry. A failed request is
 * rethrown as a ChannelException carrying a numeric status.
 */
package JalraTor;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The object store client of S3AuthProvider: gets and puts one object of a bucket over
 * EngineBase, signed with AWS Signature Version 4 once it holds credentials, which come from the
 * EC2 instance metadata service (IMDSURL, version 2 unless IMDSVersion=1) under
 * UseEC2RoleCreds=true. The service provider picks the endpoint and the URL setting replaces it,
 * with the bucket as the first path segment. Server certificates and status lines go to the
 * listener.
 */
public class GenericNode extends BaseNode implements WireWriter {
    /**
     * choice turns a name into its position in these arrays, and that position is the code passed
     * to the engine, so the order of the entries must not change.
     */
    private static final String[] FIREWALL_TYPES = { "NONE", "TUNNEL", "SOCKS4", "SOCKS5" };
    private static final String[] PROXY_AUTH_SCHEMES = { "BASIC", "DIGEST", "PROPRIETARY", "NONE", "NTLM", "NEGOTIATE" };
    private static final String[] PROXY_SSL_TYPES = { "AUTOMATIC", "ALWAYS", "NEVER", "TUNNEL" };
    /**
     * DOTALL lets the message text span several lines of an XML error body. The lazy group stops
     * at the first closing tag.
     */
    private static final Pattern XML_MESSAGE = Pattern.compile("<Message>(.*?)</Message>", Pattern.DOTALL);

    private final EngineBase engine = new EngineBase(this);
    private String bucket = "";
    /**
     * The region is used both in the default S3 host name and in the signing scope, so the two
     * must agree.
     */
    private String region = "us-east-1";
    private String serviceProvider = "AMAZON_S3";
    private byte[] objectData = new byte[0];
    /**
     * Whole seconds, shared with the separate client that reads instance metadata.
     */
    private int timeoutSeconds = 60;
    private String accessKey = "";
    private String secretKey = "";
    private String sessionToken = "";
    /**
     * Epoch milliseconds after which the role credentials are loaded again. It starts at zero, but
     * an empty access key forces the first load anyway.
     */
    private long credentialsExpiry;

    public GenericNode() {
    }

    public GenericNode(ResultHandler2 tree) {
        super(tree);
    }

    public GenericNode(ResultHandler2 parent, Object value) {
        super(parent, value);
    }

    /**
     * "Name=value" stores a setting and returns ""; a bare name returns its value.
     */
    public String config(String setting) {
        return engine.config(setting);
    }

    /**
     * Null becomes an empty string, so send can test for an unset bucket with isEmpty.
     */
    public void setBucket(String bucket) { this.bucket = bucket == null ? "" : bucket; }
    public void setRegion(String region) { this.region = region == null ? "" : region; }
    public void setServiceProvider(String serviceProvider) { this.serviceProvider = serviceProvider; }
    public byte[] getObjectData() { return objectData; }
    /**
     * A null value is stored as an empty array, so putObject then uploads an empty body.
     */
    public void setObjectData(byte[] data) { this.objectData = data == null ? new byte[0] : data; }
    public void setSslProvider(int provider) { engine.setSSLProvider(provider); }

    /**
     * With defaults enabled the system's proxy settings apply until a proxy or firewall is set.
     */
    public void setDefaultsEnabled(boolean enabled) { engine.setFirewallAutoDetect(enabled); }

    public void setFirewallHost(String host) { engine.setFirewallHost(host); }
    public void setFirewallType(String type) throws DataFormatException { engine.setFirewallType(choice(type, FIREWALL_TYPES, "FirewallType")); }
    public void setFirewallUser(String user) { engine.setFirewallUser(user); }
    public void setFirewallPassword(String password) { engine.setFirewallPassword(password); }
    public void setFirewallPort(int port) { engine.setFirewallPort(port); }
    public void setProxyAutoDetect(boolean autoDetect) { engine.setProxyAutoDetect(autoDetect); }
    public void setProxyAuthScheme(String scheme) throws DataFormatException { engine.setProxyAuthScheme(choice(scheme, PROXY_AUTH_SCHEMES, "ProxyAuthScheme")); }
    public void setProxySSLType(String type) throws DataFormatException { engine.setProxySsl(choice(type, PROXY_SSL_TYPES, "ProxySSLType")); }
    public void setProxyServer(String server) { engine.setProxyServer(server); }
    public void setProxyUser(String user) { engine.setProxyUser(user); }
    public void setProxyPassword(String password) { engine.setProxyPassword(password); }
    public void setProxyPort(int port) { engine.setProxyPort(port); }

    /**
     * The timeout is given in milliseconds; the engine counts whole seconds, at least one.
     */
    public void setTimeout(int millis) {
        // For example, 2500 ms becomes 2 s and 300 ms is rounded up to 1 s. Zero or a negative
        // value gives 0.
        timeoutSeconds = millis <= 0 ? 0 : Math.max(1, millis / 1000);
        engine.setTimeout(timeoutSeconds);
    }

    /**
     * Names match case-insensitively after trimming. Otherwise only a single digit below the array
     * length is accepted. For example, "socks5" gives 3 and "2" gives 2, while "12" fails because
     * the pattern matches exactly one digit.
     */
    private static int choice(String value, String[] names, String setting) throws DataFormatException {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(value.trim())) {
                return i;
            }
        }
        if (!value.trim().matches("\\d") || Integer.parseInt(value.trim()) >= names.length) {
            throw new DataFormatException("Invalid " + setting + " value: " + value);
        }
        return Integer.parseInt(value.trim());
    }

    /**
     * The region of the EC2 instance this runs on, from the instance metadata service.
     */
    public String fetchInstanceRegion() throws ConnectorException {
        return metadata("placement/region");
    }

    /**
     * Reads one metadata path directly, not through a proxy or firewall. Version 2 first takes a
     * session token with a PUT and sends it along.
     */
    private String metadata(String path) throws ConnectorException {
        String base = StringUtils3.defaultIfEmpty(engine.config("IMDSURL"), "http://169.254.169.254");
        // A fresh EngineBase, so none of the configured proxy, firewall or header settings carry
        // over. Only the timeout is copied.
        EngineBase http = new EngineBase(null);
        http.setTimeout(timeoutSeconds);
        // Any value other than "1", including an empty one, selects the token handshake.
        if (!"1".equals(engine.config("IMDSVersion").trim())) {
            // Asks for a token that lives 21600 seconds, that is six hours. The token read from
            // the PUT response then replaces this header for the GET.
            http.setOtherHeaders("X-aws-ec2-metadata-token-ttl-seconds: 21600");
            http.put(base + "/latest/api/token");
            http.setOtherHeaders("X-aws-ec2-metadata-token: " + new String(http.getTransferredData(), StandardCharsets.UTF_8).trim());
        }
        http.get(base + "/latest/meta-data/" + path);
        return new String(http.getTransferredData(), StandardCharsets.UTF_8).trim();
    }

    /**
     * Takes the temporary keys of the instance's IAM role: the role is the first name listed. They
     * are taken again five minutes before they expire.
     */
    private void loadRoleCredentials() throws ConnectorException {
        String roles = metadata("iam/security-credentials/");
        // The listing is split on whitespace. If it is empty, the first element is an empty
        // string, which the check below rejects.
        String role = roles.split("\\s+")[0];
        if (role.isEmpty()) {
            throw new ConnectorException("600", "Unable to get Amazon EC2 credentials, Please make sure an IAM Role is configured.");
        }
        String json = metadata("iam/security-credentials/" + role);
        accessKey = jsonText(json, "AccessKeyId");
        secretKey = jsonText(json, "SecretAccessKey");
        sessionToken = jsonText(json, "Token");
        String expiration = jsonText(json, "Expiration");
        // An expiry time T is stored as T minus 300000 ms, so any send after five minutes before T
        // reloads. A missing Expiration is stored as Long.MAX_VALUE, so those keys are never
        // reloaded by time.
        credentialsExpiry = expiration.isEmpty() ? Long.MAX_VALUE : java.time.Instant.parse(expiration).toEpochMilli() - 300000L;
    }

    private static String jsonText(String json, String name) {
        // The name goes into the regex unquoted, and only string values without embedded quotes
        // are matched. A missing field yields an empty string.
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Downloads the object into the object data. A missing object fails with code 600.
     */
    public void getObject(String objectName) throws ConnectorException {
        // objectData is replaced only when send returns. A failed download leaves the previous
        // data in place.
        objectData = send("GET", objectName, null);
    }

    /**
     * Uploads the object data as the object.
     */
    public void putObject(String objectName) throws ConnectorException {
        send("PUT", objectName, objectData);
    }

    private byte[] send(String method, String objectName, byte[] body) throws ConnectorException {
        if (bucket.isEmpty()) {
            throw new ConnectorException("600", "The bucket is not set.");
        }
        // Role credentials are fetched only when UseEC2RoleCreds is true, and then only when no
        // key is held yet or the expiry margin has passed.
        if (StringUtils3.toBoolean(engine.config("UseEC2RoleCreds"), false) && (accessKey.isEmpty() || System.currentTimeMillis() > credentialsExpiry)) {
            loadRoleCredentials();
        }
        String key = encodePath(objectName);
        String url = engine.config("URL");
        // A URL setting and Google Storage put the encoded bucket in the path. The default S3 form
        // puts the unencoded bucket in the host name, for example bucket "b" in region "us-east-1"
        // gives host "b.s3.us-east-1.amazonaws.com".
        if (!url.isEmpty()) {
            url = (url.endsWith("/") ? url : url + "/") + encodePath(bucket) + "/" + key;
        }
        else if ("GOOGLE_STORAGE".equalsIgnoreCase(serviceProvider)) {
            url = "https://storage.googleapis.com/" + encodePath(bucket) + "/" + key;
        }
        else {
            url = "https://" + bucket + ".s3." + region + ".amazonaws.com/" + key;
        }
        // A GET passes a null body, which clears any earlier post data and sets an empty content
        // type, so settings from a previous PUT do not leak into it.
        engine.setPostData(body);
        engine.setContentType(body == null ? "" : "application/octet-stream");
        engine.setOutputStream(null);
        try {
            // The payload hash for a GET is taken over an empty array, as the signature expects
            // for a request with no body.
            sign(method, URI.create(url), body == null ? new byte[0] : body);
            if ("PUT".equals(method)) {
                engine.put(url);
            }
            else {
                engine.get(url);
            }
            return engine.getTransferredData();
        }
        catch (ConnectorException ex) {
            // A non-numeric or missing code becomes status 0. Status 404 is mapped to 600.
            int status = ex.getCode() != null && ex.getCode().matches("\\d+") ? Integer.parseInt(ex.getCode()) : 0;
            Matcher m = XML_MESSAGE.matcher(new String(engine.getTransferredData(), StandardCharsets.UTF_8));
            // For example, code "403" with a body holding <Message>Access Denied</Message> gives
            // the engine's message followed by ": Access Denied".
            String message = m.find() ? ex.getMessage() + ": " + m.group(1) : ex.getMessage();
            throw new ChannelException(new ProtocolException(ex, status == 404 ? 600 : status, message));
        }
    }

    /**
     * Letters, digits and "-_.~/" are kept, and each other UTF-8 byte becomes %XX in upper-case
     * hex. For example, "a b/é" encodes to "a%20b/%C3%A9".
     */
    private static String encodePath(String path) {
        StringBuilder out = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "-_.~/".indexOf(c) >= 0) {
                out.append(c);
            }
            else {
                out.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return out.toString();
    }

    /**
     * Sets the Signature Version 4 headers for the request, or none without credentials.
     */
    private void sign(String method, URI uri, byte[] body) throws ConnectorException {
        // Without an access key the request goes out unsigned, and headers left from an earlier
        // signed request are cleared.
        if (accessKey.isEmpty()) {
            engine.setAuthorization("");
            engine.setOtherHeaders("");
            return;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String amzDate = format.format(new Date());
            // The first eight characters, yyyyMMdd, form the date part of the credential scope and
            // of the first key derivation step.
            String date = amzDate.substring(0, 8);
            String payloadHash = StringUtils3.toHex(MessageDigest.getInstance("SHA-256").digest(body)).toLowerCase();
            // The port appears in the signed host header only when the URI gives one explicitly,
            // matching what the client sends.
            String host = uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
            // The canonical headers are lower-case and sorted by name. The security token sorts
            // after x-amz-date, so it is appended last.
            String headers = "host:" + host + "\nx-amz-content-sha256:" + payloadHash + "\nx-amz-date:" + amzDate + "\n";
            String signed = "host;x-amz-content-sha256;x-amz-date";
            String extra = "x-amz-content-sha256: " + payloadHash + "\r\nx-amz-date: " + amzDate;
            if (!sessionToken.isEmpty()) {
                headers += "x-amz-security-token:" + sessionToken + "\n";
                signed += ";x-amz-security-token";
                extra += "\r\nx-amz-security-token: " + sessionToken;
            }
            // The blank line between path and headers is the empty query string. None of the URLs
            // built by send carry a query.
            String canonical = method + "\n" + uri.getRawPath() + "\n\n" + headers + "\n" + signed + "\n" + payloadHash;
            String scope = date + "/" + region + "/s3/aws4_request";
            String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
                    + StringUtils3.toHex(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8))).toLowerCase();
            // The signing key is chained through HMACs of the date, region, service and
            // terminator, in that order, starting from "AWS4" plus the secret key.
            byte[] signingKey = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), date);
            for (String part : new String[] { region, "s3", "aws4_request" }) {
                signingKey = hmac(signingKey, part);
            }
            // The extra headers send, separated by CRLF, the same hash, date and token values that
            // were signed.
            engine.setOtherHeaders(extra);
            engine.setAuthorization("AWS4-HMAC-SHA256 Credential=" + accessKey + "/" + scope + ", SignedHeaders=" + signed
                    + ", Signature=" + StringUtils3.toHex(hmac(signingKey, toSign)).toLowerCase());
        }
        catch (java.security.GeneralSecurityException ex) {
            throw new ConnectorException("CoreException", "Unable to sign the request: " + ex.getMessage(), ex);
        }
    }

    private static byte[] hmac(byte[] key, String data) throws java.security.GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void writeBlob(byte[] certificate, String subject, String issuer, String status, boolean[] accept) {
        // Certificate details and the accept array are handed on unchanged to the listener, if one
        // is set.
        if (listener != null) {
            listener.addBinary(certificate, subject, issuer, status, accept);
        }
    }

    @Override
    public void writeNamedIndex(String version, int code, String text) {
        if (listener != null) {
            // The parts form a status line. For example, "1.1", 200 and "OK" give "HTTP/1.1 200
            // OK".
            listener.addColumnInfo(2, "HTTP/" + version + " " + code + " " + text, "Info");
        }
    }

    /**
     * The remaining callbacks are deliberately left empty, so those events produce no output.
     */
    @Override public void writeCodeText(int code, String statusText) { }
    @Override public void writeNamedCount(String name, int count, String unit) { }
    @Override public void writeIndexedText(int id, String text) { }
    @Override public void writeCode(int tag) { }
    @Override public void writeStatusText(int code, String message) { }
    @Override public void writePair(String key, String value) { }
    @Override public void writeTriple(int code, String key, String value) { }
    @Override public void writeFlagged(String name, boolean[] flags) { }
    @Override public void writeRecord(String tag, String label, String value, String version, String text, boolean flag) { }
    @Override public void writeLabel(String label) { }
    @Override public void writeLength(int length) { }
    @Override public void writeLongBlock(int code, long flag, int index, byte[] payload) { }
}
