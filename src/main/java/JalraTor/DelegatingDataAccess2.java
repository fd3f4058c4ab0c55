/*
 * Passes data-access calls on to the next IDataAccess in a chain, and adds authentication on
 * connect and on connection tests. When next is null, calls that must return something throw a
 * ConnectorException saying the feature is not supported. These include auto-commit, isolation
 * level, metadata lookups and statement creation or execution. Setters, transaction calls, cancel
 * and disconnect quietly do nothing instead. reset does nothing in either case.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.TableInfo;

public final class DelegatingDataAccess2 extends AbstractDataAccess implements IDataAccess
{
	/**
	 * The wrapped accessor may be null, and each method's null branch decides whether to throw or
	 * to do nothing.
	 */
	private IDataAccess next = null;

	/**
	 * connection is handed to the base class; next is stored as given, null included.
	 */
	public DelegatingDataAccess2(IDataConnection connection, IDataAccess next)
	{
		super(connection);
		this.next = next;
	}

	/**
	 * With no next accessor there is no auto-commit state to report, so this throws;
	 * setAutoCommit, by contrast, ignores the call.
	 */
	@Override
	public boolean getAutoCommit() throws Exception
	{
		if (next != null)
		{
			return next.getAutoCommit();
		}
		else
		{
			throw new ConnectorException("", ErrorFactory4.translate("Feature is not supported."));
		}
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws Exception
	{
		if (next != null)
		{
			next.setAutoCommit(autoCommit);
		}
	}

	/**
	 * With no next accessor, begin, commit and rollback all return without error, so the caller
	 * gets no sign that no transaction took place.
	 */
	@Override
	public void beginTransaction() throws Exception
	{
		if (next != null)
		{
			next.beginTransaction();
		}
	}

	@Override
	public void commitTransaction() throws Exception
	{
		if (next != null)
		{
			next.commitTransaction();
		}
	}

	@Override
	public void rollbackTransaction() throws Exception
	{
		if (next != null)
		{
			next.rollbackTransaction();
		}
	}

	/**
	 * Returns the wrapped accessor itself, which may be null.
	 */
	@Override
	public IDataAccess getNext() throws Exception
	{
		return next;
	}

	/**
	 * Follows the getAutoCommit contract; the throw after the if has the same effect as an else
	 * branch.
	 */
	@Override
	public int getIsolationLevel() throws Exception
	{
		if (next != null)
		{
			return next.getIsolationLevel();
		}
		throw new ConnectorException("", ErrorFactory4.translate("Feature is not supported."));
	}

	@Override
	public void setIsolationLevel(int level) throws Exception
	{
		if (next != null)
		{
			next.setIsolationLevel(level);
		}
	}

	/**
	 * A cancel request with no next accessor is dropped without error.
	 */
	@Override
	public void cancelQuery(IDataStatement statement) throws Exception
	{
		if (next != null)
		{
			next.cancelQuery(statement);
		}
	}

	/**
	 * Does not forward to next, so the wrapped accessor is not reset through this call.
	 */
	@Override
	public void reset() throws Exception
	{
	}

	/**
	 * This lookup and the metadata lookups after it return next's arrays with no filtering here;
	 * without next, each throws the unsupported-feature error.
	 */
	@Override
	public CatalogInfo[] getCatalogs() throws Exception
	{
		if (next != null)
		{
			return next.getCatalogs();
		}
		else
		{
			throw new ConnectorException("", ErrorFactory4.translate("Feature is not supported."));
		}
	}

	@Override
	public SchemaInfo[] getSchemas(String catalogName) throws Exception
	{
		if (next != null)
		{
			return next.getSchemas(catalogName);
		}
		else
		{
			throw new ConnectorException("", ErrorFactory4.translate("Feature is not supported."));
		}
	}

	@Override
	public TableInfo[] getTables(String catalogName, String schemaName, String tableName, String[] columnNames) throws Exception
	{
		if (next != null)
		{
			return next.getTables(catalogName, schemaName, tableName, columnNames);
		}
		else
		{
			throw new ConnectorException("", ErrorFactory4.translate("Feature is not supported."));
		}
	}

	@Override
	public ColumnInfo[] getColumns(String catalogName, String schemaName, String tableName, String columnName) throws Exception
	{
		if (next != null)
		{
			return next.getColumns(catalogName, schemaName, tableName, columnName);
		}
		else
		{
			throw new ConnectorException("", ErrorFactory4.translate("Feature is not supported."));
		}
	}

	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(String catalogName, String schemaName, String table) throws Exception
	{
		if (next != null)
		{
			return next.getPrimaryKeys(catalogName, schemaName, table);
		}
		else
		{
			throw new ConnectorException("", ErrorFactory4.translate("Feature is not supported."));
		}
	}

	@Override
	public ForeignKeyInfo[] getForeignKeys(String catalogName, String schemaName, String table, int foreignKeyType) throws Exception
	{
		if (next != null)
		{
			return next.getForeignKeys(catalogName, schemaName, table, foreignKeyType);
		}
		else
		{
			throw new ConnectorException("", ErrorFactory4.translate("Feature is not supported."));
		}
	}

	@Override
	public IndexInfo[] getIndexes(String catalogName, String schemaName, String tableName) throws Exception
	{
		if (next != null)
		{
			return next.getIndexes(catalogName, schemaName, tableName);
		}
		else
		{
			throw new ConnectorException("", ErrorFactory4.translate("Feature is not supported."));
		}
	}

	@Override
	public SpInfo[] getProcedures(String catalogName, String schemaName, String procedureName) throws Exception
	{
		if (next != null)
		{
			return next.getProcedures(catalogName, schemaName, procedureName);
		}
		else
		{
			throw new ConnectorException("", ErrorFactory4.translate("Feature is not supported."));
		}
	}

	@Override
	public SpParameterInfo[] getProcedureParameters(String catalogName, String schemaName, String procedureName) throws Exception
	{
		if (next != null)
		{
			return next.getProcedureParameters(catalogName, schemaName, procedureName);
		}
		else
		{
			throw new ConnectorException("", ErrorFactory4.translate("Feature is not supported."));
		}
	}

	@Override
	public SpInfo[] getFunctions(String catalogName, String schemaName, String functionName) throws Exception
	{
		if (next != null)
		{
			return next.getFunctions(catalogName, schemaName, functionName);
		}
		else
		{
			throw new ConnectorException("", ErrorFactory4.translate("Feature is not supported."));
		}
	}

	@Override
	public SpParameterInfo[] getFunctionParameters(String catalogName, String schemaName, String functionName) throws Exception
	{
		if (next != null)
		{
			return next.getFunctionParameters(catalogName, schemaName, functionName);
		}
		else
		{
			throw new ConnectorException("", ErrorFactory4.translate("Feature is not supported."));
		}
	}

	/**
	 * Statement creation, preparation and execution pass their arguments through untouched; the
	 * executeQuery flags are not inspected here.
	 */
	@Override
	public IDataStatement createStatement(SQLQuery sqlQuery) throws Exception
	{
		if (next != null)
		{
			return next.createStatement(sqlQuery);
		}
		else
		{
			throw new ConnectorException("", ErrorFactory4.translate("Feature is not supported."));
		}
	}

	@Override
	public PreparedResult prepareQuery(IDataStatement statement) throws Exception
	{
		if (next != null)
		{
			return next.prepareQuery(statement);
		}
		else
		{
			throw new ConnectorException("", ErrorFactory4.translate("Feature is not supported."));
		}
	}

	@Override
	public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int flags) throws Exception
	{
		if (next != null)
		{
			return next.executeQuery(statement, parameters, flags);
		}
		else
		{
			throw new ConnectorException("", ErrorFactory4.translate("Feature is not supported."));
		}
	}

	/**
	 * Authentication runs before next tests the connection. It sits outside the try, so a failure
	 * inside authenticate itself is never retried.
	 */
	@Override
	public void testConnection() throws Exception
	{
		authenticate(CallType.CALL_TABLE_DATA);
		try
		{
			// The try covers only next.testConnection, so reaching the catch means next was
			// non-null, and the retry can call it without a null check.
			if (next != null)
			{
				next.testConnection();
			}
		}
		catch (ConnectorException ex)
		{
			// Only driver-caused failures with OAuth initiation turned on are retried. Setting
			// expires-in to "1" forces a token refresh; the retry runs once, and a failure that
			// persists is thrown to the caller.
			if (!StringUtils3.isCausedBy(ex, DriverException.class) || getInitiateOAuthMode() == 0)
			{
				throw ex;
			}
			else
			{
				// Force the OAuth token to be treated as expired and retry
				connection.setConnectionProperty("oauthexpiresin", "1");
				// Authentication must run again after the property change so the refreshed token
				// exists before the second test; an exception from either call propagates to the
				// caller.
				authenticate(CallType.CALL_TABLE_DATA);
				next.testConnection();
			}
		}
	}

	@Override
	public void connect() throws Exception
	{
		// connect authenticates even when next is null, through authenticateForTableData rather
		// than the authenticate call that testConnection uses.
		authenticateForTableData();
		if (next != null)
		{
			next.connect();
		}
	}

	@Override
	public void disconnect() throws Exception
	{
		// disconnect does no authentication, and without next it is a no-op.
		if (next != null)
		{
			next.disconnect();
		}
	}
}
