package JalraTor;

/**
 * Thrown when the OAuth token of a connection is refused or has expired, so that the caller
 * refreshes it before trying again.
 */
public class OAuthException extends ConnectorException {
    public OAuthException(String code, String message) {
        super(code, message);
    }
}
