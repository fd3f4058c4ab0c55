package JalraTor;

/**
 * Thrown when a call fails for a passing reason, such as an expired token, and may succeed if
 * made again.
 */
public class TransientException extends ConnectorException {
    public TransientException(String code, String message) {
        super(code, message);
    }
}
