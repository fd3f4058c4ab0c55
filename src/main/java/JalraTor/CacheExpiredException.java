package JalraTor;

/**
 * Thrown by a metadata cache when the entries asked for are older than the cache's lifetime.
 */
public class CacheExpiredException extends ConnectorException {
    public CacheExpiredException(String code, String message) {
        super(code, message);
    }
}
