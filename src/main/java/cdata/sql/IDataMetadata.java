package cdata.sql;

/**
 * Internal interface to metadata-view implementation.
 */
public interface IDataMetadata {
	/**
	 * Gets the columns in a specified table.
	 *
	 * @param catalogName The catalog name of the table e.g., AdventureWorks (optional)
	 * @param schemaName The schema name of the table e.g., Sales (optional)
	 * @param tableName The name of the table e.g., SalesOrderHeader
	 * @return Array of ColumnInfo
	 * @throws Exception
	 */
	ColumnInfo[] getColumnMetadata(String catalogName, String schemaName, String tableName) throws Exception;

	/**
	 * Gets the table information.
	 *
	 * @param catalog   The catalog name of the table e.g., AdventureWorks (optional)
	 * @param schema    The schema name of the table e.g., Sales (optional)
	 * @param tableName The name of the table e.g., SalesOrderHeader (optional)
	 * @return Array of TableInfo
	 * @throws Exception
	 */
	TableInfo[] getTableMetadata(String catalog, String schema, String tableName) throws Exception;

	/**
	 * Gets the view information.
	 *
	 * @param catalog   The catalog name of the view e.g., AdventureWorks (optional)
	 * @param schema    The schema name of the view e.g., Sales (optional)
	 * @param viewName The name of the view e.g., SalesOrderHeader (optional)
	 * @return Array of TableInfo
	 * @throws Exception
	 */
	TableInfo[] getViewMetadata(String catalog, String schema, String viewName) throws Exception;

	/**
	 * Gets the stored procedure parameters.
	 *
	 * @param catalog       The catalog name of the procedure e.g., AdventureWorks (optional)
	 * @param schema        The schema name of the procedure e.g., Sales (optional)
	 * @param procedureName The name of the procedure e.g., ap_get_orders_by_price (optional)
	 * @return Array of SpParameterInfo
	 * @throws Exception
	 */
	SpParameterInfo[] getProcedureParameterMetadata(String catalog, String schema, String procedureName) throws Exception;

	/**
	 * Gets the user-specified catalog.
	 *
	 * @return a String value of default Catalog name
	 */
	String getDefaultCatalog();

	/**
	 * Gets the user-specified schema.
	 *
	 * @return a String value of default schema name
	 */
	String getDefaultSchema();

}
