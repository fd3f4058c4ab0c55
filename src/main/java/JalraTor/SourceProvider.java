package JalraTor;

/**
 * Supplies a Page on demand and must be closed after use.
 */
public interface SourceProvider extends Closeable {
    Page getSource() throws ConnectorException;
}
