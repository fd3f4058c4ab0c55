package JalraTor;

/**
 * Thrown when a data access does not support the requested operation, such as a merge, an upsert
 * or a change of catalog.
 */
public class MergeNotSupportedException extends Exception {
    public MergeNotSupportedException(String message) {
        super(message);
    }
}
