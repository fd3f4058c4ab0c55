package JalraTor;

/**
 * Thrown when the metadata cache storage cannot go on, such as when its tables cannot be created.
 */
public class AbortException extends ConnectorException {
    public AbortException(String code, String message, Throwable innerException) {
        super(code, message, innerException);
    }
}
