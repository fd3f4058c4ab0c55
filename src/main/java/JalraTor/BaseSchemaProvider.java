package JalraTor;

/**
 * An abstract class for creating schemas.
 *
 */
abstract class BaseSchemaProvider extends AttachmentHandler {

  /**
   * Constructs an instance of the provider.
   * @param providerAttachment The attachment context.
   */
  public BaseSchemaProvider(Object providerAttachment) {
    // The attachment context is handed to the base handler unchanged.
    super(providerAttachment);
  }

  /**
   * Sets the database name.
   * @param database The database name.
   */
  public abstract void setDatabase(String database);

  /**
   * Creates a table.
   * @param catalog The catalog.
   * @param schema The schema.
   * @param tableName The table name.
   * @param tableType The table type.
   * @param databaseType The database type code.
   * @param bufferLength The buffer length.
   * @param createProperties The creation properties.
   * @param attachment The attachment record for the table.
   * @param style The style.
   * @param upperCaseColumns Whether columns are upper-cased.
   */
  public abstract void createTable(String catalog, String schema, String tableName, int tableType, int databaseType, int bufferLength, String createProperties, String attachment, String style, boolean upperCaseColumns);

  /**
   * Returns a specific table.
   * @param tablename The specific table.
   * @return The table.
   */
  public abstract PgpKeyPair getTable(String tablename);

  /**
   * Adds a column to a table.
   * @param catalog The catalog.
   * @param schema The schema.
   * @param tableName The table name.
   * @param columnName The column name.
   * @param externalType The external type.
   * @param attachment The attachment record.
   * @param description The description.
   * @param length The length.
   * @param typemod The column type.
   */
  public abstract void addColumn(String catalog, String schema, String tableName, String columnName, String externalType, String attachment, String description, int length, int typemod);

  /**
   * Deletes a table.
   * @param tablename The table name
   */
  public abstract void dropTable(String tablename);

  /**
   * Deletes a given index.
   * @param indexName The index name.
   */
  public abstract void dropIndex(String indexName);

  /**
   * Updates a table.
   * @param ti The table info.
   * @param addColumns Whether new columns are added.
   * @param preserveUnknownColumns Whether columns unknown to the table info are kept.
   */
  public abstract void updateTable(PgpKeyPair ti, boolean addColumns, boolean preserveUnknownColumns);

  /**
   * Determines if a given feature is supported.
   * @param type The feature.
   * @return True if supported. Otherwise false.
   */
  public abstract boolean isSupported(int type);

  /**
   * Reports an event of the key store.
   * @param code The event code.
   * @param message The event text.
   */
  public abstract void fireEvent(int code, String message);

  /**
   * Writes a log line.
   * @param message The log text.
   */
  public abstract void log(String message);

  /**
   * Determines if logging at a given level is on.
   * @param level The log level.
   * @return True if lines of that level are logged. Otherwise false.
   */
  public abstract boolean isLogEnabled(int level);
}
