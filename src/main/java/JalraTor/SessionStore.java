package JalraTor;

/**
 * Interface for storing and retrieving records.
 */
interface SessionStore
{
  /**
   * Initializes the store.
   */
  public abstract void open() throws ConnectorException;

  /**
   * Closes the store.
   */
  public abstract void close() throws ConnectorException;

  /**
   * Looks up the record matching the specified identifier.
   */
  public abstract ResultRow lookup(String identifier) throws ConnectorException;

  /**
   * Registers a record with the store.
   */
  public abstract void register(String identifier, ResultRow record) throws ConnectorException;
}
