package cdata.sql;

/**
 * Internal interface to data-view implementation.
 */
public interface IDataAccess {
	/**
	 * Access next view in pipeline.
	 *
	 * @return IDataAccess object
	 * @throws Exception
	 */
	IDataAccess getNext() throws Exception;

	/**
	 * Gets the isolation level type.
	 *
	 * @return integer value of isolation level
	 * @throws Exception
	 */
	int getIsolationLevel() throws Exception;

	/**
	 * Gets the current state of the auto-commit setting.
	 *
	 * @return boolean value of auto-commit flag
	 * @throws Exception
	 */
	boolean getAutoCommit() throws Exception;

	/**
	 * Gets a set of catalogs.
	 *
	 * @return Array of Catalog information
	 * @throws Exception
	 */
	CatalogInfo[] getCatalogs() throws Exception;

	/**
	 * Gets a set of schema for the specific catalog.
	 *
	 * @param catalogName String represents name of the catalog
	 * @return Array of SchemaInfo information
	 * @throws Exception
	 */
	SchemaInfo[] getSchemas(String catalogName) throws Exception;

	/**
	 * Gets a set of table information.
	 *
	 * @param catalogName String represents name of the catalog
	 * @param schemaName String represents name of the schema
	 * @param tableName String represents name of the table
	 * @param types Array of table type
	 * @return Array of tables
	 * @throws Exception
	 */
	TableInfo[] getTables(String catalogName, String schemaName, String tableName, String[] types) throws Exception;

	/**
	 * Gets the columns in a specified table.
	 *
	 * @param catalogName String represents name of the catalog
	 * @param schemaName String represents name of the schema
	 * @param tableName String represents name of the table
	 * @param columnName String represents name of the column
	 * @return Array of Column information
	 * @throws Exception
	 */
	ColumnInfo[] getColumns(String catalogName, String schemaName, String tableName, String columnName) throws Exception;

	/**
	 * Gets the primary keys of the given table.
	 *
	 * @param catalogName String represents name of the catalog
	 * @param schemaName String represents name of the schema
	 * @param tableName String represents name of the table
	 * @return Array of PrimaryKey information
	 * @throws Exception
	 */
	PrimaryKeyInfo[] getPrimaryKeys(String catalogName, String schemaName, String tableName) throws Exception;

	/**
	 * Gets the foreign keys of the given table.
	 * @param catalogName String represents name of the catalog
	 * @param schemaName String represents name of the schema
	 * @param tableName String represents name of the table
	 * @param keyType represents key type
	 * @return Array of ForeignKey information
	 * @throws Exception
	 */
	ForeignKeyInfo[] getForeignKeys(String catalogName, String schemaName, String tableName, int keyType) throws Exception;

	/**
	 * Gets the indexes in a specified table.
	 *
	 * @param catalogName String represents name of the catalog
	 * @param schemaName String represents name of the schema
	 * @param tableName String represents name of the table
	 * @return Array of Index information
	 * @throws Exception
	 */
	IndexInfo[] getIndexes(String catalogName, String schemaName, String tableName) throws Exception;

	/**
	 * Gets the procedures or stored procedures in the given data-source.
	 *
	 * @param catalogName String represents name of the catalog
	 * @param schemaName String represents name of the schema
	 * @param spName String represents name of the procedure
	 * @return Array of SpInfo
	 * @throws Exception
	 */
	SpInfo[] getProcedures(String catalogName, String schemaName, String spName) throws Exception;

	/**
	 * Gets the procedure parameters in the given procedures or stored procedure.
	 *
	 * @param catalogName String represents name of the catalog
	 * @param schemaName String represents name of the schema
	 * @param spName String represents name of the procedure
	 * @return Array of SpParameterInfo
	 * @throws Exception
	 */
	SpParameterInfo[] getProcedureParameters(String catalogName, String schemaName, String spName) throws Exception;

	/**
	 * Gets function in the given data-source.
	 *
	 * @param catalogName String represents name of the catalog
	 * @param schemaName String represents name of the schema
	 * @param functionName String represents name of the function
	 * @return Array of SpInfo
	 * @throws Exception
	 */
	SpInfo[] getFunctions(String catalogName, String schemaName, String functionName) throws Exception;

	/**
	 * Gets the function's parameters.
	 *
	 * @param catalogName String represents name of the catalog
	 * @param schemaName String represents name of the schema
	 * @param functionName String represents name of the function
	 * @return Array of SpParameterInfo
	 * @throws Exception
	 */
	SpParameterInfo[] getFunctionParameters(String catalogName, String schemaName, String functionName) throws Exception;

	/**
	 * Create statement using query object.
	 *
	 * @param sql SQLQuery object represents query
	 * @return IDataStatement object
	 * @throws Exception
	 */
	IDataStatement createStatement(SQLQuery sql) throws Exception;

	/**
	 * Prepares query.
	 *
	 * @param statement IDataStatement object represents statement
	 * @return PreparedResult object
	 * @throws Exception
	 */
	PreparedResult prepareQuery(IDataStatement statement) throws Exception;

	/**
	 * Executes a query.
	 *
	 * @param statement IDataStatement represents statement instance
	 * @param params QueryParameterCollection represents query parameters
	 * @param type Type of query executor
	 * @return IResultSet object represents resultset of executed query
	 * @throws Exception Thrown if there is error that happen while executing the query
	 */
	IResultSet executeQuery(IDataStatement statement, QueryParameterCollection params, int type) throws Exception;

	/**
	 * Test the connection.
	 *
	 * @throws Exception
	 */
	void testConnection() throws Exception;

	/**
	 * Connect the connection to database.
	 *
	 * @throws Exception
	 */
	void connect() throws Exception;

	/**
	 * Disconnect the current connection.
	 *
	 * @throws Exception
	 */
	void disconnect() throws Exception;

	/**
	 * Reset the current state to its beginning state.
	 *
	 * @throws Exception
	 */
	void reset() throws Exception;

	/**
	 * Sets the auto-commit setting.
	 *
	 * @param autoCommit Boolean value
	 * @throws Exception
	 */
	void setAutoCommit(boolean autoCommit) throws Exception;

	/**
	 * Begin a new transaction.
	 *
	 * @throws Exception
	 */
	void beginTransaction() throws Exception;

	/**
	 * Commits the current transaction.
	 *
	 * @throws Exception
	 */
	void commitTransaction() throws Exception;

	/**
	 * Rolls back the current transaction.
	 *
	 * @throws Exception
	 */
	void rollbackTransaction() throws Exception;

	/**
	 * Sets the isolation level.
	 *
	 * @param isolationLevel an integer value of isolation level
	 * @throws Exception
	 */
	void setIsolationLevel(int isolationLevel) throws Exception;

	/**
	 * Cancels the current query execution.
	 *
	 * @param stmt IDataStatement represents statement instance
	 * @throws Exception
	 */
	void cancelQuery(IDataStatement stmt) throws Exception;
}
