package cdata.sql;

/**
 * A data access that hands every call on to the next one in the chain; subclasses change the
 * calls they handle themselves.
 */
public abstract class ProxyIDataAccess implements IDataAccess
{
	protected final IDataConnection connection;
	protected final IDataAccess next;

	protected ProxyIDataAccess(IDataConnection connection, IDataAccess next)
	{
		this.connection = connection;
		this.next = next;
	}

	@Override
	public IDataAccess getNext() throws Exception
	{
		return next;
	}

	@Override
	public int getIsolationLevel() throws Exception
	{
		return next.getIsolationLevel();
	}

	@Override
	public boolean getAutoCommit() throws Exception
	{
		return next.getAutoCommit();
	}

	@Override
	public CatalogInfo[] getCatalogs() throws Exception
	{
		return next.getCatalogs();
	}

	@Override
	public SchemaInfo[] getSchemas(String catalogName) throws Exception
	{
		return next.getSchemas(catalogName);
	}

	@Override
	public TableInfo[] getTables(String catalogName, String schemaName, String tableName, String[] types) throws Exception
	{
		return next.getTables(catalogName, schemaName, tableName, types);
	}

	@Override
	public ColumnInfo[] getColumns(String catalogName, String schemaName, String tableName, String columnName) throws Exception
	{
		return next.getColumns(catalogName, schemaName, tableName, columnName);
	}

	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(String catalogName, String schemaName, String tableName) throws Exception
	{
		return next.getPrimaryKeys(catalogName, schemaName, tableName);
	}

	@Override
	public ForeignKeyInfo[] getForeignKeys(String catalogName, String schemaName, String tableName, int keyType) throws Exception
	{
		return next.getForeignKeys(catalogName, schemaName, tableName, keyType);
	}

	@Override
	public IndexInfo[] getIndexes(String catalogName, String schemaName, String tableName) throws Exception
	{
		return next.getIndexes(catalogName, schemaName, tableName);
	}

	@Override
	public SpInfo[] getProcedures(String catalogName, String schemaName, String spName) throws Exception
	{
		return next.getProcedures(catalogName, schemaName, spName);
	}

	@Override
	public SpParameterInfo[] getProcedureParameters(String catalogName, String schemaName, String spName) throws Exception
	{
		return next.getProcedureParameters(catalogName, schemaName, spName);
	}

	@Override
	public SpInfo[] getFunctions(String catalogName, String schemaName, String functionName) throws Exception
	{
		return next.getFunctions(catalogName, schemaName, functionName);
	}

	@Override
	public SpParameterInfo[] getFunctionParameters(String catalogName, String schemaName, String functionName) throws Exception
	{
		return next.getFunctionParameters(catalogName, schemaName, functionName);
	}

	@Override
	public IDataStatement createStatement(SQLQuery sql) throws Exception
	{
		return next.createStatement(sql);
	}

	@Override
	public PreparedResult prepareQuery(IDataStatement statement) throws Exception
	{
		return next.prepareQuery(statement);
	}

	@Override
	public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection params, int type) throws Exception
	{
		return next.executeQuery(statement, params, type);
	}

	@Override
	public void testConnection() throws Exception
	{
		next.testConnection();
	}

	@Override
	public void connect() throws Exception
	{
		next.connect();
	}

	@Override
	public void disconnect() throws Exception
	{
		next.disconnect();
	}

	@Override
	public void reset() throws Exception
	{
		next.reset();
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws Exception
	{
		next.setAutoCommit(autoCommit);
	}

	@Override
	public void beginTransaction() throws Exception
	{
		next.beginTransaction();
	}

	@Override
	public void commitTransaction() throws Exception
	{
		next.commitTransaction();
	}

	@Override
	public void rollbackTransaction() throws Exception
	{
		next.rollbackTransaction();
	}

	@Override
	public void setIsolationLevel(int isolationLevel) throws Exception
	{
		next.setIsolationLevel(isolationLevel);
	}

	@Override
	public void cancelQuery(IDataStatement stmt) throws Exception
	{
		next.cancelQuery(stmt);
	}
}
