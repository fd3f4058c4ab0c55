package JalraTor;

/**
 * Thrown when the data source refuses the credentials or the token of a connection.
 */
public class AuthException extends ConnectorException {
    public AuthException(String code, String message) {
        super(code, message);
    }
}
