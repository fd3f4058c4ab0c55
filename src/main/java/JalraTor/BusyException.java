package JalraTor;

/**
 * Thrown when a shared resource stays taken past the caller's timeout.
 */
public class BusyException extends ConnectorException {
    public BusyException(String message) {
        super("BusyException", message);
    }
}
