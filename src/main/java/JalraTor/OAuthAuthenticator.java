/*
 * Adapts a base OAuth provider to connection properties and keeps the access token for the
 * connection. Settings are gathered in an AuthSettings object; configure resets everything and
 * stores the URLs and scope, and refreshAccessToken copies the settings onto the provider,
 * requests a token, adds a "Bearer " prefix and writes the refresh token, scope and certificate
 * file back into the settings. handleParam reads and writes the named OAuth properties, passing
 * any other name to the base class, and isOAuthSetting reports which names those are. Log messages
 * gain an "[OAuth] " prefix and go to the RestClient given at construction, if any.
 */
package JalraTor;

/**
 * Utility for handling OAuth authentication work
 */
public class OAuthAuthenticator extends BaseProvider
{
    /**
     * The certificate store fields are only stored here; they take effect together when
     * OAuthWebServerCertSubject is set, which builds the certificate from their values at that
     * moment.
     */
    private int certStoreType = 0;
    private byte[] certStore = defaultCertStore;
    private String certStorePassword = "";
    private String certSubject = "";

    /**
     * Set only when the constructor's third argument is a RestClient.
     */
    private RestClient logger;

    /**
     * Holds the values that refreshAccessToken copies onto the provider; configure and reset clear
     * it.
     */
    private AuthSettings settings;
    /**
     * Read and written through OAuthAutomaticRefresh, and restored to true by reset.
     */
    private boolean autoRefresh = true;

    // the access token created at the end of the oauth process
    private String accessToken;

    // flag passed to the token request; cleared on reset
    private boolean refreshRequired = false;

    /**
     * Creates the authenticator; the third argument is used for logging when it is a RestClient.
     */
    public OAuthAuthenticator(Object httpClient, Object logger, Object connectionConfig) {
        // The logger field stays null when the third argument is not a RestClient. In that
        // case the log methods silently drop messages.
        super(httpClient, logger);

        if (connectionConfig instanceof RestClient)
            this.logger = (RestClient) connectionConfig;

        this.accessToken = "";
        this.settings = new AuthSettings();
        this.autoRefresh = true;
    }

    /**
     * Resets the state and sets the authorization url, token url and scope
     */
    public void configure(String authorizationUrl, String tokenUrl, String scope) {
        // Reset runs first, so every previously stored setting, token and flag is cleared and only
        // these three values remain.
        reset();
        settings.setAuthorizationUrl(authorizationUrl);
        settings.setTokenUrl(tokenUrl);
        settings.setScope(scope);
    }

    /**
     * Whether the redirect URI is set
     */
    public boolean isAccessTokenSet() {
        // The result depends only on whether the settings' redirect URI is empty according to
        // ByteUtil.isEmpty; the access token field is not consulted.
        return !ByteUtil.isEmpty(settings.getRedirectUri());
    }

    /**
     * Whether the access token should be refreshed automatically.
     */
    public boolean isAutoRefresh() { return autoRefresh; }

    /**
     * The access token obtained by the last refresh
     */
    public String getAccessToken() {
        // Empty until refreshAccessToken succeeds; after that it starts with "Bearer ".
        return accessToken;
    }

    /**
     * All the settings for this manager object
     */
    public AuthSettings getSettings() {
        return settings;
    }

    /**
     * Resets the settings and the token state
     */
    @Override
    public void reset() {
        settings.clearAll();
        autoRefresh = true;
        refreshRequired = false;
        accessToken = "";

        // The PKCE values are applied after the base reset, so PKCE is on with challenge encoding
        // 2 when reset returns.
        super.reset();

        // PKCE is on by default
        setUsePkce(true);
        setPkceChallengeEncoding(2);
    }

    /**
     * Copies the settings to the provider and requests a new access token
     */
    public void refreshAccessToken(boolean ignoreMissingAccessToken) {
        // Each of these provider properties is overwritten from the settings, so values set
        // directly on the provider beforehand are replaced for this request.
        setRefreshing(ignoreMissingAccessToken);
        setAuthorizationUrl(settings.getAuthorizationUrl());
        setTokenUrl(settings.getTokenUrl());
        setRedirectUri(settings.getRedirectUri());
        setScope(settings.getScope());

        setClientId(settings.getClientId());
        setPassword(settings.getPassword());

        setClientSecret(settings.getClientSecret());
        setCredential(settings.getUserName());
        setCallbackUrl(settings.getCallbackUrl());

        setAuthMode(settings.getAuthMechanism());

        // The refresh token is copied from the settings only in auth mode 1.
        if (getAuthMode() == 1)
            setRefreshToken(settings.getRefreshToken());

        try {
            // Code 816 from the request becomes code 701 with "Access token is not set or
            // expired." unless ignoreMissingAccessToken is true; every other failure is rethrown
            // unchanged, and in both cases the token field keeps its previous value.
            accessToken = requestAccessToken(refreshRequired);
        } catch (ProtocolException e) {
            // a missing token is reported as not set or expired unless it is ignored
            if (!ignoreMissingAccessToken && e.getCode() == 816)
                throw new ProtocolException(701, "Access token is not set or expired.");
            else
                throw e;
        }

        // make sure the token carries the Bearer prefix
        if (!accessToken.startsWith("Bearer "))
            accessToken = "Bearer " + accessToken;

        // update the properties of the settings
        settings.setRefreshToken(getRefreshToken());

        // The settings take the provider's values as they stand after the request, so its refresh
        // token, scope and certificate file are kept for the next refresh.
        settings.setScope(getScope());

        settings.setCertificateFile(getCertificateFile());
    }

    /**
     * Lists the same names that handleParam dispatches on itself; a name added to one must be
     * added to the other, or it is either not recognised as an OAuth setting or falls through to
     * the base class.
     */
    public boolean isOAuthSetting(PropertyReader reader) {
        return reader.isNamed("OAuthAccessTokenExpiration") ||
                reader.isNamed("OAuthAuthorizationTokenType") ||
                reader.isNamed("OAuthAutomaticRefresh") ||
                reader.isNamed("OAuthBrowserResponseTimeout") ||
                reader.isNamed("OAuthIncludeEmptyRedirectURI") ||
                reader.isNamed("OAuthJWTPayload") ||

                // support for browsing xml
                reader.isNamed("OAuthJWTXPath") ||

                reader.isNamed("OAuthJWTXText") ||
                reader.isNamed("OAuthJWTXChildCount") ||
                reader.isNamed("OAuthJWTXChildName") ||
                reader.isNamed("OAuthJWTXChildXText") ||
                reader.isNamed("OAuthJWTXElement") ||
                reader.isNamed("OAuthJWTXParent") ||
                reader.isNamed("OAuthJWTXSubTree") ||

                reader.isNamed("OAuthParamCount") ||
                reader.isNamed("OAuthParamName") ||
                reader.isNamed("OAuthParamValue") ||

                reader.isNamed("OAuthPasswordGrantUsername") ||
                reader.isNamed("OAuthPKCEChallengeEncoding") ||
                reader.isNamed("OAuthReUseWebServer") ||

                reader.isNamed("OAuthUsePKCE") ||

                reader.isNamed("OAuthWebServerFailedResponse") ||
                reader.isNamed("OAuthWebServerHost") ||
                reader.isNamed("OAuthWebServerPort") ||
                reader.isNamed("OAuthWebServerResponse") ||
                reader.isNamed("OAuthWebServerCertStore") ||
                reader.isNamed("OAuthWebServerCertStorePassword") ||
                reader.isNamed("OAuthWebServerCertStoreType") ||
                reader.isNamed("OAuthWebServerCertSubject") ||
                reader.isNamed("OAuthWebServerSSLEnabled") ||
                reader.isNamed("OAuthWebServerActive") ||

                reader.isNamed("OAuthSSLProvider")
                ;
    }

    /**
     * Handles all special properties for OAuth
     */
    @Override
    public String handleParam(PropertyReader reader) {
        // A get returns the value as text, with booleans as "True" or "False"; a set stores the
        // value and reaches the final empty-string return. OAuthAccessTokenExpiration is
        // read-only, and a set of it matches no later branch and goes to the base class, while
        // sets of the other read-only JWT properties are ignored here.
        if (reader.isNamed("OAuthAccessTokenExpiration") && reader.isGet())
            return getAccessTokenExpiration() + "";
        else if (reader.isNamed("OAuthAuthorizationTokenType"))
            if (reader.isGet())
                return getAuthorizationTokenType();
            else
                setAuthorizationTokenType(reader.getString());
        else if (reader.isNamed("OAuthAutomaticRefresh"))
            if (reader.isGet())
                return autoRefresh ? "True" : "False";
            else
                autoRefresh = reader.getBoolean();
        else if (reader.isNamed("OAuthBrowserResponseTimeout"))
            if (reader.isGet())
                return getBrowserResponseTimeout() + "";
            else
                setBrowserResponseTimeout(reader.getInt());
        else if (reader.isNamed("OAuthIncludeEmptyRedirectURI"))
            if (reader.isGet())
                return isIncludeEmptyRedirectUri() ? "True" : "False";
            else
                setIncludeEmptyRedirectUri(reader.getBoolean());
        else if(reader.isNamed("OAuthJWTPayload"))
            if (reader.isGet())
                return getJwtPayload();
            else
                ;
        else if(reader.isNamed("OAuthJWTXPath"))
            if (reader.isGet())
                return getJwtXPath();
            else
                setJwtXPath(reader.getString());
        else if(reader.isNamed("OAuthJWTXText"))
            if (reader.isGet())
                return getJwtXText();
            else
                ;
        else if(reader.isNamed("OAuthJWTXChildCount"))
            if (reader.isGet())
                return getJwtXChildCount() + "";
            else
                ;
        else if(reader.isNamed("OAuthJWTXChildName"))
            if (reader.isGet()) {
                    int index = reader.getIndex();
                    // An index outside zero to the child count minus one returns an empty string
                    // rather than failing.
                    if (index >= 0 && index < getJwtXChildCount())
                        return getJwtChildName(index);
            } else
                ;
        else if (reader.isNamed("OAuthJWTXChildXText"))
            if (reader.isGet()) {
                    int index = reader.getIndex();
                    if (index >= 0 && index < getJwtXChildCount())
                        return getJwtChildXText(index);
            } else
                ;
        else if (reader.isNamed("OAuthJWTXElement"))
            if (reader.isGet())
                return getJwtXElement();
            else
                ;
        else if (reader.isNamed("OAuthJWTXParent"))
            if (reader.isGet())
                return getJwtXParent();
            else
                ;
        else if (reader.isNamed("OAuthJWTXSubTree"))
            if (reader.isGet())
                return getJwtXSubTree();
            else
                ;
        else if (reader.isNamed("OAuthParamCount"))
            if (reader.isGet())
                return getParams().size() + "";
            else {
                // Setting the count only grows the list with empty HeaderEntry items: size 2 and
                // value 5 adds three entries, while a value of 2 or less leaves the list
                // unchanged.
                int newSize = reader.getInt();

                while (newSize > 0 && getParams().size() < newSize)
                    getParams().add(new HeaderEntry());
            }
        else if(reader.isNamed("OAuthParamName")) {
            int index = reader.getIndex();

            // An index at or beyond the list size returns "" for both get and set, so
            // OAuthParamCount has to be raised before a name or value at a new index can be
            // stored.
            if (index >= getParams().size())
                return "";

            if (reader.isGet())
                return ((HeaderEntry) getParams().get(index)).getName();
            else
                ((HeaderEntry) getParams().get(index)).setName(reader.getString());
        }
        else if(reader.isNamed("OAuthParamValue")) {
            int index = reader.getIndex();

            if (index >= getParams().size())
                return "";

            if (reader.isGet())
                return ((HeaderEntry) getParams().get(index)).getValue();
            else
                ((HeaderEntry) getParams().get(index)).setValue(reader.getString());
        }
        else if (reader.isNamed("OAuthPasswordGrantUsername"))
            if (reader.isGet())
                return getPasswordGrantUsername();
            else
                setPasswordGrantUsername(reader.getString());
        else if (reader.isNamed("OAuthPKCEChallengeEncoding"))
            if (reader.isGet())
                return getPkceChallengeEncoding() + "";
            else
                setPkceChallengeEncoding(reader.getInt());
        else if (reader.isNamed("OAuthReUseWebServer"))
            if (reader.isGet())
                return isReUseWebServer() ? "True" : "False";
            else
                setReUseWebServer(reader.getBoolean());
        else if (reader.isNamed("OAuthUsePKCE"))
            if (reader.isGet())
                return isUsePkce() ? "True" : "False";
            else
                setUsePkce(reader.getBoolean());
        else if (reader.isNamed("OAuthWebServerFailedResponse"))
            if (reader.isGet())
                return getWebServerFailedResponse();
            else
                setWebServerFailedResponse(reader.getString());
        else if (reader.isNamed("OAuthWebServerHost"))
            if (reader.isGet())
                return getWebServerHost();
            else
                setWebServerHost(reader.getString());
        else if (reader.isNamed("OAuthWebServerPort"))
            if (reader.isGet())
                return getWebServerPort() + "";
            else
                setWebServerPort(reader.getInt());
        else if (reader.isNamed("OAuthWebServerResponse"))
            if (reader.isGet())
                return getWebServerResponse();
            else
                setWebServerResponse(reader.getString());
        else if (reader.isNamed("OAuthWebServerCertStore"))
            if (reader.isGet())
                return ByteUtil.toText(certStore);
            else
                certStore = ByteUtil.toBytes(reader.getString());
        else if (reader.isNamed("OAuthWebServerCertStorePassword"))
            if (reader.isGet())
                return certStorePassword;
            else
                certStorePassword = reader.getString();
        else if (reader.isNamed("OAuthWebServerCertStoreType"))
            if (reader.isGet())
                return certStoreType + "";
            else
                certStoreType = reader.getInt();
        else if (reader.isNamed("OAuthWebServerCertSubject"))
            if (reader.isGet())
                return certSubject;
            else {
                // The certificate is built from the store type, store and password current at this
                // moment, so those three need setting before the subject; later changes to them
                // take effect only when the subject is set again.
                certSubject = reader.getString();
                setCertificate(new Certificate2(certStoreType, certStore, certStorePassword, certSubject));
            }

        else if (reader.isNamed("OAuthWebServerSSLEnabled"))
            if (reader.isGet())
                return isSslEnabled() ? "True" : "False";
            else
                setSslEnabled(reader.getBoolean());
        else if (reader.isNamed("OAuthWebServerActive"))
            if (reader.isGet())
                return isWebServerActive() ? "True" : "False";
            else
                if (reader.getBoolean())
                    this.startWebServer();
                else
                    stopWebServer();
        else if (reader.isNamed("OAuthSSLProvider"))
            if (reader.isGet())
                return getSslProvider() + "";
            else
                setSslProvider(reader.getInt());
        else
            return super.handleParam(reader);

        // Reached after any set, after an ignored set of a read-only property, and after a get of
        // a JWT child name or text whose index is out of range.
        return "";
    }

    @Override
    public void logWithDetail(int level, String fmt, String log) {
        // Each log method adds the "[OAuth] " prefix and forwards to the RestClient; with no
        // RestClient the message is dropped.
        if (logger != null) logger.logWithDetail(level, "[OAuth] " + fmt, log);
    }

    @Override
    public void logWithLevel(int level, String message) {
        if (logger != null) logger.logWithLevel(level, "[OAuth] " + message);
    }

    @Override
    public void log(String message) {
        if (logger != null) logger.log("[OAuth] " + message);
    }
}
