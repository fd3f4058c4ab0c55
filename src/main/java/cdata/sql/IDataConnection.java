package cdata.sql;

import java.util.List;

/**
 * Provider public interface.
 */
public interface IDataConnection {
	/**
	 * Gets the current catalog on the connection.
	 *
	 * @return String value of the catalog name
	 */
	String getCatalogName();

	/**
	 * Gets the current schema on the connection.
	 *
	 * @return String value of the schema
	 */
	String getSchemaName();

	/**
	 * Lists all allowed connection-properties.
	 *
	 * @return List of connection property names
	 */
	List<String> listConnectionPropertyNames();

	/**
	 * Gets the current value of the specified connection-property.
	 *
	 * @param propName a String represents prop's name
	 * @return String value
	 */
	String getConnectionProperty(String propName);

	/**
	 * Sets the current value of the specified connection-property.
	 *
	 * @param propName a String represents prop's name
	 * @param propValue a String represents prop's value
	 */
	void setConnectionProperty(String propName, String propValue) throws Exception;

	/**
	 * Gets the catalogs.
	 *
	 * @return an Array of CatalogInfo object
	 */
	CatalogInfo[] getCatalogs() throws Exception;

	/**
	 * Gets the specified schema.
	 *
	 * @param catalogName a String represents name of the catalog
	 * @return an Array of SchemaInfo object
	 */
	SchemaInfo[] getSchemas(String catalogName) throws Exception;

	/**
	 * Gets the actual list of tables.
	 *
	 * @param catalogName a String represents name of the catalog
	 * @param schemaName a String represents name of the schema
	 * @param tableName a String represents name of the table
	 * @return an Array of TableInfo object
	 */
	TableInfo[] getTables(String catalogName, String schemaName, String tableName) throws Exception;

	/**
	 * Gets the views.
	 *
	 * @param catalogName a String represents name of the catalog
	 * @param schemaName a String represents name of the schema
	 * @param viewName a String represents name of the view
	 * @return an Array of TableInfo object
	 */
	TableInfo[] getViews(String catalogName, String schemaName, String viewName) throws Exception;

	/**
	 * Gets columns.
	 *
	 * @param catalogName a String represents name of the catalog
	 * @param schemaName a String represents name of the schema
	 * @param tableName a String represents name of the table
	 * @return an Array of ColumnInfo object
	 */
	ColumnInfo[] getColumns(String catalogName, String schemaName, String tableName) throws Exception;

	/**
	 * Gets the list of stored procedures by specific input parameters.
	 *
	 * @param catalogName a String represents name of the catalog
	 * @param schemaName a String represents name of the schema
	 * @param procedureName a String represents name of the procedure
	 * @return an Array of SpInfo object
	 */
	SpInfo[] getProcedures(String catalogName, String schemaName, String procedureName) throws Exception;

	/**
	 * Gets the parameters of the given stored procedure.
	 * @param catalogName a String represents name of the catalog
	 * @param schemaName a String represents name of the schema
	 * @param procedureName a String represents name of the procedure
	 * @return an Array of SpParameterInfo object
	 */
	SpParameterInfo[] getProcedureParameters(String catalogName, String schemaName, String procedureName) throws Exception;

	/**
	 * Gets the internal option value.
	 *
	 * @param dbOption DbOptions value represents option-name
	 * @return Object
	 */
	Object getDbOption(DbOptions dbOption);

	/**
	 * Register an provider function.
	 *
	 * @param function a IFunction represents Sql function
	 */
	void registerFunction(IFunction function);

	/**
	 * Get the provider custom function resolver.
	 *
	 * @param stmt a SqlStatement
	 * @return IFunctionResolver object
	 */
	IFunctionResolver getFunctionResolver(SqlStatement stmt);

	/**
	 * Gets the logger instance associated with the given connection.
	 */
	ILogger getLogger();
}
