/*
 * An object-store client that authenticates with OAuth access tokens from Google's OAuth
 * endpoints, asking for the cloud-platform scope. An authorization set by a caller is kept in
 * sessionState. sendRequest falls back to the authenticator's token only when that copy is empty,
 * and hands the token straight to the base class so the copy stays empty. processConfig handles
 * the access and secret keys itself, refuses a fixed set of properties, sends OAuth settings to
 * the authenticator and leaves the rest to the base class. reset clears the stored authorization
 * and restores the OAuth endpoints and scope.
 */
package JalraTor;

import java.util.Vector;

public class GoogleCloudConnection extends ObjectStoreClient<BucketInfo, ObjectInfo, PartInfo> {
    private OAuthAuthenticator authenticator;
    /**
     * The three Vectors are handed out by bucketList, objectList and partList respectively.
     */
    private Vector tableCache;
    private Vector columnCache;
    private Vector procedureCache;
    private TextBuffer sessionState;

    public GoogleCloudConnection(Object listener, Object credentials) {
        super(listener, credentials, 2);
        this.tableCache = new Vector();
        this.columnCache = new Vector();
        this.procedureCache = new Vector();
        this.sessionState = new TextBuffer();
        // The authenticator is given this connection and is configured with the authorization
        // endpoint, the token endpoint and the cloud-platform scope.
        this.authenticator = new OAuthAuthenticator(null, credentials, this);
        this.authenticator.configure("https://accounts.google.com/o/oauth2/auth", "https://accounts.google.com/o/oauth2/token", "https://www.googleapis.com/auth/cloud-platform");
    }

    @Override
    protected BucketInfo newBucket() {
        return new BucketInfo();
    }

    @Override
    protected ObjectInfo newObject() {
        return new ObjectInfo();
    }

    @Override
    protected PartInfo newPart() {
        return new PartInfo();
    }

    @Override
    protected Vector bucketList() {
        // Recreated if null, so callers never get null, and the same Vector is returned on each
        // call after that.
        if (this.tableCache == null) {
            this.tableCache = new Vector();
        }
        return this.tableCache;
    }

    @Override
    protected Vector objectList() {
        if (this.columnCache == null) {
            this.columnCache = new Vector();
        }
        return this.columnCache;
    }

    @Override
    protected Vector partList() {
        if (this.procedureCache == null) {
            this.procedureCache = new Vector();
        }
        return this.procedureCache;
    }

    @Override
    public void setAuthorization(String value) {
        // The authorization is held locally as well, and getAuthorization reads only that local copy.
        this.sessionState.setText(value);
        super.setAuthorization(value);
    }

    @Override
    public String getAuthorization() {
        return this.sessionState.getText();
    }

    public AuthSettings getAuthContext() {
        return this.authenticator.getSettings();
    }

    @Override
    public void reset() {
        super.reset();
        // Clearing the explicit authorization lets sendRequest fall back to OAuth tokens again.
        this.sessionState.clear();
        // After the base reset, restores the same endpoints and scope that the constructor set.
        this.authenticator.configure("https://accounts.google.com/o/oauth2/auth", "https://accounts.google.com/o/oauth2/token", "https://www.googleapis.com/auth/cloud-platform");
    }

    @Override
    protected String processConfig(PropertyReader propertyReader) throws ProtocolException {
        // For AccessKey and SecretKey, a read returns the current value and a write stores it; a
        // write then returns an empty string.
        if (propertyReader.hasName("AccessKey")) {
            if (propertyReader.isRead()) {
                return getAccessKey();
            }
            setAccessKey(propertyReader.getValue());
        } else {
            if (!propertyReader.hasName("SecretKey")) {
                // These property names are refused here with error 202 before the base class sees
                // them.
                if (!propertyReader.hasName("CopyPartRange") && !propertyReader.hasName("EnableTransferAcceleration") && !propertyReader.hasName("IncludePartMD5") && !propertyReader.hasName("MaxParts") && !propertyReader.hasName("PartNumberMarker") && !propertyReader.hasName("ProductToken") && !propertyReader.hasName("ResponseCacheControl") && !propertyReader.hasName("ResponseContentDisposition") && !propertyReader.hasName("ResponseContentEncoding") && !propertyReader.hasName("ResponseContentLanguage") && !propertyReader.hasName("ResponseContentType") && !propertyReader.hasName("ResponseExpires") && !propertyReader.hasName("SessionToken") && !propertyReader.hasName("SimpleUploadLimit") && !propertyReader.hasName("UserToken") && !propertyReader.hasName("UseServerSideEncryption") && !propertyReader.hasName("UseTransferAcceleration")) {
                    // OAuth settings go only to the authenticator.
                    if (this.authenticator != null && this.authenticator.isOAuthSetting(propertyReader)) {
                        return this.authenticator.handleParam(propertyReader);
                    }
                    // Writing LogLevel updates both the authenticator and the base class; reading
                    // it goes only to the base class.
                    if (propertyReader.hasName("LogLevel")) {
                        if (propertyReader.isRead()) {
                            return super.processConfig(propertyReader);
                        }
                        this.authenticator.handleParam(propertyReader);
                        return super.processConfig(propertyReader);
                    }
                    return super.processConfig(propertyReader);
                }
                throw new ProtocolException(202, "Unknown config property name \"" + propertyReader.getName() + "\".");
            }
            if (propertyReader.isRead()) {
                return getSecretKey();
            }
            setSecretKey(propertyReader.getValue());
        }
        return "";
    }

    public void refreshAccessToken() {
        this.authenticator.refreshAccessToken(true);
        // After a forced refresh the new access token is passed to the base class as the authorization
        // value.
        super.setAuthorization(this.authenticator.getAccessToken());
    }

    @Override
    protected void sendRequest(String path, int httpMethod, byte[] bytes, int length, boolean closeAfter) {
        // Only when a token exists and no authorization was set explicitly is the token sent; an
        // explicitly set authorization takes precedence.
        if (this.authenticator.isAccessTokenSet() && this.sessionState.length() == 0) {
            if (this.authenticator.isAutoRefresh()) {
                this.authenticator.refreshAccessToken(false);
            }
            // super.setAuthorization is called instead of this class's override, so sessionState
            // stays empty and the next request again takes the current token.
            super.setAuthorization(this.authenticator.getAccessToken());
        }
        super.sendRequest(path, httpMethod, bytes, length, closeAfter);
    }

    /**
     * Log events are ignored.
     */
    @Override
    public void onLog(int partNumber, String objectName, String lastModified, long size, String eTag, String ownerId, String ownerName) {
    }
}
