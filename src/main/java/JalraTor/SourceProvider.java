package JalraTor;

/**
 * A managed connection that can also return its source as a Page.
 */
public interface SourceProvider extends ManagedConnection {
    Page getSource() throws ConnectorException;
}
