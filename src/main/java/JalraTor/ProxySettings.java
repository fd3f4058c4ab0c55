package JalraTor;

/**
 * This class is used for describing proxy server settings.
 */

public class ProxySettings extends ElementBase {

    /**
     * @exclude
     */
    public java.lang.String authHeader = "";

    private String password = "";

    private int port = 80;

    private String server = "";

    private int authMode;

    private String user = "";

    private int authScheme;

    private String realm = "";

    private boolean autoDetect;

    private boolean enabled = true;

    private String workstation = "";

    private String domain = "";

    private String hostname = "";

    private boolean preemptive = false;

    /**
     * Creates a new ProxySettings Object.
     */
    public ProxySettings() {
    }

    /**
     * Creates a new ProxySettings Object.
     *
     * @param server character    Proxy server address.
     * @param port   integer    Proxy server port.
     */
    public ProxySettings(String server, int port) {
        // Delegates with empty credentials, mode 0 and no auto detection, so setAutoDetect(false)
        // still runs, which is allowed on Android.
        this(server, port, "", "", 0, false);
    }

    /**
     * Creates a new ProxySettings Object.
     *
     * @param server      character    Proxy server address.
     * @param port        integer    Proxy server port.
     * @param user        character    Proxy server username.
     * @param password    character    Proxy server password.
     */
    public ProxySettings(
            String server, int port, String user, String password) {
        this(server, port, user, password, 0, false);
    }

    /**
     * Creates a new ProxySettings Object.
     *
     * @param server      character    Proxy server address.
     * @param port        integer    Proxy server port.
     * @param user        character    Proxy server username.
     * @param password    character    Proxy server password.
     * @param authMode    Proxy authentication mode (0 is the default).
     * @param autoDetect  if true the proxy settings are detected automatically;
     *                    not available on Android.
     **/
    public ProxySettings(
            String server, int port, String user, String password,
            int authMode, boolean autoDetect) {
        // Order matters: each of setPassword and setUser rebuilds the auth header, and only after
        // the user is set does the header see both values.
        setServer(server);
        setPassword(password);
        setPort(port);
        setAuthMode(authMode);
        setUser(user);
        setAutoDetect(autoDetect);
    }

    /**
     * Returns the name of the authentication scheme.
     *
     * @return Name of the authentication scheme, see {@link #schemeName(int)}
     */
    public String getAuthSchemeName() {
        return schemeName(authScheme);
    }

    /**
     * Returns the authentication scheme.
     *
     * @return Authentication Scheme
     */
    public int getAuthScheme() {
        return authScheme;
    }

    /**
     * Returns the authentication header.
     *
     * @return Authentication header
     */
    public String getAuthHeader() {
        return authHeader;
    }

    /**
     * Returns the password used when authenticating to the proxy server.
     *
     * @return Password to be passed to the proxy server when authenticating.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Returns the port of the proxy server.
     *
     * @return Port of the proxy server.
     */
    public int getPort() {
        return (port);
    }

    /**
     * Returns the hostname or IP address of the proxy server.
     *
     * @return Hostname or IP address of the proxy server.
     */
    public String getServer() {
        return server;
    }

    /**
     * Returns the proxy authentication mode as it was set.
     *
     * @return Proxy authentication mode
     */
    public int getAuthMode() {
        return authMode;
    }

    /**
     * Resolves the authentication mode: when the mode is 0 (the default) and
     * a connect is being performed it resolves to 3, otherwise the mode as set
     * is returned.
     *
     * @param isConnect whether a connect is being performed
     * @return The logical ProxyAuthMode of the ProxySettings
     */
    public int resolveAuthMode(boolean isConnect) {
        // Mode 0 is only a default; for a connect it resolves to 3, while getAuthMode keeps
        // returning the stored 0.
        return (authMode == 0 && isConnect) ? 3 : authMode;
    }

    /**
     * Returns the username that is to be used when authenticating to the proxy server.
     *
     * @return Username that is passed to the proxy server when authenticating.
     */
    public String getUser() {
        return user;
    }

    /**
     * Returns whether to auto detect proxy settings.
     *
     * @return flag
     */
    public boolean isAutoDetect() {
        return autoDetect;
    }

    /**
     * Sets the authentication scheme to use when authenticating
     * to the proxy server. When a different authentication
     * scheme is set, the authentication header is cleared; when the
     * new scheme is None (3), the username and password are cleared too.
     *
     * @param authScheme Description same as getter.
     */
    public void setAuthScheme(int authScheme) {
        // Only an actual change of scheme clears the header, so setting the current scheme again
        // keeps a header set by setAuthHeader.
        if (this.authScheme != authScheme) {
            authHeader = "";
            // Moving to scheme 3 (None) also drops the credentials, so a later switch back to
            // Basic starts with an empty user and password.
            if (authScheme == 3) {
                password = "";
                user = "";
            }
        }
        // The scheme is stored after the clearing, so the comparison above sees the old value.
        this.authScheme = authScheme;
    }

    /**
     * Sets the auth header explicitly. When AuthHeader is set it also
     * sets the auth scheme to proprietary. A null header is stored as
     * an empty string.
     */
    public void setAuthHeader(String authHeader) {
        this.authHeader = (authHeader == null) ? "" : authHeader;
        // Setting any header, even null or empty, forces scheme 2, which updateAuthHeader leaves
        // alone.
        authScheme = 2;
    }

    /**
     * Sets the password used when authenticating to the proxy server.
     *
     * @param password New value being assigned.
     */
    public void setPassword(String password) {
        // Null becomes empty, so updateAuthHeader can call length() without a null check.
        this.password = ByteUtil.nullToEmpty(password);
        updateAuthHeader();
    }

    /**
     * Sets the port of the proxy server.
     *
     * @param port New value being assigned.
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Sets the hostname or IP address of the proxy server.
     *
     * @param server New value being assigned.
     */
    public void setServer(String server) {
        // Null is stored as an empty string, so getServer never returns null.
        this.server = (server != null ? server : "");
    }

    /**
     * Sets the proxy authentication mode.
     *
     * @param authMode Proxy authentication mode
     */
    public void setAuthMode(int authMode) {
        this.authMode = authMode;
    }

    /**
     * Sets the username that is to be used when authenticating to the proxy server.
     *
     * @param user New value being assigned.
     */
    public void setUser(String user) {
        this.user = ByteUtil.nullToEmpty(user);
        updateAuthHeader();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return Realm to use when authenticating to the proxy server.
     */
    public String getRealm() {
        return realm;
    }

    /**
     * @param realm Realm to use when authenticating to the proxy server
     */
    public void setRealm(String realm) {
        // Unlike user and password, realm, workstation, domain and hostname are stored as given,
        // so these getters can return null.
        this.realm = realm;
    }

    /**
     * @return the workstation to authenticate the proxy server with
     */
    public String getWorkstation() {
        return workstation;
    }

    /**
     * @param workstation the workstation to authenticate the proxy server with
     */
    public void setWorkstation(String workstation) {
        this.workstation = workstation;
    }

    /**
     * @return Domain to authenticate the user against.
     */
    public String getDomain() {
        return domain;
    }

    /**
     * @param domain Domain to authenticate the user against
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * @return Hostname to include when authenticating.
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * @param hostname Hostname to include when authenticating.
     */
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * @return Indicator if authentication information should be pre-emptively submitted.
     */
    public boolean isPreemptive() {
        return preemptive;
    }

    /**
     * @param preempt to be set.
     */
    public void setPreemptive(boolean preempt) {
        preemptive = preempt;
    }

    /**
     * Sets whether proxy settings are detected automatically.
     * Not available on Android.
     *
     * @param auto flag
     */
    public void setAutoDetect(boolean auto) {
        // Any non-empty release value counts as Android and rejects enabling auto detection;
        // passing false is accepted there.
        if (auto && !ByteUtil.isEmpty(TimedSession.androidRelease)) {
            throw new ProtocolException(
                    702,
                    "Automatic proxy detection functionality is not available in android.");
        }
        this.autoDetect = auto;
    }

    /**
     * This method returns a written name for the authentication scheme
     * passed in. It can be used to validate if the scheme passed in is valid.
     *
     * @param scheme authentication scheme
     * @return A textual name for the scheme passed in, or an empty string if unknown.
     */
    public static String schemeName(int scheme) {
        // The numbering is not in name order: 1 is Digest, 2 Proprietary, 3 None. Any unknown
        // scheme maps to an empty string.
        switch (scheme) {
            case 0:
                return "Basic";
            case 2:
                return "Proprietary";
            case 3:
                return "None";
            case 4:
                return "NTLM";
            case 5:
                return "Negotiate";
            case 1:
                return "Digest";
            case 6:
                return "Automatic";
            default:
                return "";
        }
    }

    /**
     * Helper method to read if the
     * Windows Proxy Settings have the proxy enabled
     *
     * @param throwExceptions Indicates if exceptions should be thrown if windows
     *                        internet settings cannot be read.
     * @return boolean true if the proxy is enabled
     * @throws ProtocolException If throwExceptions is true and there is an issue
     *                           reading the Windows Proxy Settings
     */
    public static boolean readWindowsProxyEnable(boolean throwExceptions)
            throws ProtocolException {
        // Off Windows this returns false without reading anything and never throws.
        if (!TimedSession.isOs("windows")) {
            return false;
        }
        try {
            String sRegPath =
                    "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
            String sRegValue = "ProxyEnable";
            String v = WindowsRegistry.readValue(sRegPath, sRegValue);
            // Only the exact string "1" counts as enabled; any other value, or a failed read with
            // throwExceptions false, gives false.
            return (v.equals("1"));
        } catch (Exception e) {
            if (throwExceptions)
                throw new ProtocolException(
                        0, ProtocolException.messageOf(e));
        }
        return false;
    }

    /**
     * Helper method to read the Windows proxy server address string from
     * the Windows Proxy Settings
     *
     * @param throwExceptions Indicates if exceptions should be thrown if windows
     *                        settings cannot be read.
     * @return the proxy server string as stored in the Windows settings
     * @throws ProtocolException If throwExceptions is true and there is an issue
     *                           reading the Windows Proxy Settings
     */
    public static String readWindowsProxyServer(boolean throwExceptions)
            throws ProtocolException {
        if (!TimedSession.isOs("windows")) {
            return "";
        }

        try {
            String sRegPath =
                    "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
            String sRegValue = "ProxyServer";
            return WindowsRegistry.readValue(sRegPath, sRegValue);
        } catch (Exception e) {
            if (throwExceptions)
                throw new ProtocolException(
                        0, ProtocolException.messageOf(e));
        }
        return "";
    }

    /**
     * Based on the scheme, host, and port (0 to ignore), checks to see if the
     * Windows proxy bypass server list contains an entry that would stop a connection
     * on the given protocol, host, and port from using the proxy.
     *
     * @param host the host to be used in. may be null.
     * @param port the port to be used on the host, 0 to ignore this
     * @param uri  the scheme to be matched against the bypass list.
     * @return true if the bypass should be applied to this host/port combination.
     */
    public static boolean isWindowsProxyBypass(String host, int port, String uri) {
        if (!TimedSession.isOs("windows")) {
            return false;
        }

        try {
            String sRegPath =
                    "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
            String sRegValue = "ProxyOverride";
            String mv = WindowsRegistry.readValue(sRegPath, sRegValue);

            // Read failures are swallowed here, so a missing override list means "use the proxy".
            return matchesBypassList(mv, host, port, uri);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Given a bypass list of entries, validate whether they match the requested
     * host, port, or protocol value
     *
     * @param sBypassList the bypass server list entries, delimited by ';'.
     *                    Host entries may contain '*' wildcards.
     * @param host        the host to decide if it should use the proxy server or not
     * @param port        port of the connection, 0 to ignore; matches an entry equal to the port number
     * @param uri         the scheme of the connection; matches an entry equal to the
     *                    scheme followed by "://"
     * @return boolean true if Host can be bypassed
     */
    public static boolean matchesBypassList(
            String sBypassList, String host, int port, String uri) {

        try {
            // A null or blank list never bypasses.
            if (sBypassList == null || sBypassList.trim().length() == 0)
                return false;

            // split bypass list.
            String[] ss = sBypassList.split(";");

            // normalize entries
            for (int i = 0; i < ss.length; i++)
                ss[i] = ss[i].trim().toLowerCase();

            if (ss.length == 0)
                return false;

            // first test for uri
            if (uri != null && uri.trim().length() > 0) {
                String puri = uri.trim().toLowerCase();
                if (!puri.endsWith("://")) {
                    puri = puri + "://";
                }
                for (int i = 0; i < ss.length; i++) {
                    if (ss[i].equals(puri)) {
                        return true;
                    }
                }
            }

            // test for port
            if (port > 0) {
                for (int i = 0; i < ss.length; i++) {
                    // The port matches only an entry that is the bare number, e.g. port 8080
                    // matches "8080", not "host:8080".
                    if (ss[i].equals(port + "")) {
                        return true;
                    }
                }
            }

            // test for host
            if (host != null && host.trim().length() > 0) {
                // normalize host
                host = host.trim();
                host = host.toLowerCase();

                for (int i = 0; i < ss.length; i++) {
                    // Entries were already lowercased above, so this compares in lowercase on both
                    // sides.
                    if (ss[i].toLowerCase().equals(host)) {
                        // exact match
                        return true;
                    }

                    // See if they might match.
                    if (ss[i].contains("*")) {
                        String host1 = host;
                        String proxy1 = ss[i];
                        boolean match = false;
                        while (host1.length() > 0 && proxy1.length() > 0) {
                            // Reference comparison: a "*" left over from substring is a new string
                            // and is not ==, so this branch rarely fires; trailing stars are
                            // handled below instead.
                            if (proxy1 == "*") {
                                match = true;
                                break;
                            } else {
                                if (proxy1.charAt(0) == '*') {
                                    // Consecutive stars collapse into one wildcard.
                                    while (proxy1.length() > 0
                                            && proxy1.charAt(0) == '*') {
                                        proxy1 = proxy1.substring(1);
                                    }
                                    if (proxy1.length() == 0) {
                                        match = true;
                                        break;
                                    } else {
                                        // match as far as we go.
                                        int starIndex = proxy1.indexOf("*");
                                        String test =
                                                starIndex < 0 ? proxy1 : proxy1.substring(0, starIndex);
                                        // A wildcard jumps to the first occurrence of the next
                                        // literal piece, with no backtracking. For example
                                        // "*.corp.*" against "a.corp.b" first moves host1 to
                                        // ".corp.b".
                                        int pieceIndex =
                                                host1.indexOf(test);
                                        if (pieceIndex >= 0) {
                                            // host1 now starts with the literal piece and proxy1
                                            // still holds it, so the next pass compares them from
                                            // the front.
                                            host1 = host1.substring(pieceIndex);
                                            continue;
                                        }
                                        // does not match.
                                        break;
                                    }
                                } else {
                                    int starIndex = proxy1.indexOf("*");
                                    if (starIndex < 0) {
                                        match = proxy1.equals(host1);
                                        break;
                                    } else {
                                        // This throws when the host is shorter than the literal
                                        // prefix; the outer catch turns that into false.
                                        String test = host1.substring(0, starIndex);
                                        String proxy2 = proxy1.substring(0, starIndex);
                                        if (test.equals(proxy2)) {
                                            host1 = host1.substring(starIndex);
                                            proxy1 = proxy1.substring(starIndex);
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (match) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private void updateAuthHeader() {
        // An incomplete credential clears the header and builds none, e.g. user "u" with an empty
        // password gives no Basic header.
        if (user.length() == 0 || password.length() == 0) {
            authHeader = "";
            return;
        }
        // Only Basic (0) builds a header here; other schemes keep whatever header is already set.
        switch (authScheme) {
            case 0:
                authHeader =
                        "Basic " + ByteUtil
                                .encode(1, user + ":" + password);
                break;
        }
    }

    /**
     * Clones the current ProxySettings object and returns the new instance.
     *
     * @return Object The cloned ProxySettings object
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy; every field is a String or a primitive, so the copies share no mutable
        // state.
        return super.clone();
    }

}
