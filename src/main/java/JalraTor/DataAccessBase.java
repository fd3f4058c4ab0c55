/*
 * Forms one link in a chain of IDataAccess layers. Every metadata query, statement call,
 * transaction call and connection call is forwarded unchanged, to alternate when handler is
 * non-null and otherwise to next. Only handler's null or non-null state is read here; its methods
 * are never invoked. disconnect is the one exception and always goes to next. Subclasses supply
 * initialize, and the protected fields are assigned outside this class.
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

import java.lang.reflect.InvocationHandler;

public abstract class DataAccessBase implements IDataAccess
{
	/**
	 * Layer that receives calls while handler is null; it must be set before any forwarding call
	 * in that state.
	 */
	protected IDataAccess next;

	@Override
	public IDataAccess getNext() throws Exception
	{
		return this.next;
	}
	
	/**
	 * Left to subclasses; nothing in this class calls it.
	 */
	public abstract void initialize() throws Exception;
	
	@Override
	public int getIsolationLevel() throws Exception
	{
		// handler is checked afresh on every call, so setting or clearing it switches the target
		// for all later calls at once.
		if (this.handler != null)
			return this.alternate.getIsolationLevel();
			
		return this.next.getIsolationLevel();
	}
	
	@Override
	public boolean getAutoCommit() throws Exception
	{
		if (this.handler != null)
			return this.alternate.getAutoCommit();
			
		return this.next.getAutoCommit();
	}

	@Override
	public CatalogInfo[] getCatalogs() throws Exception
	{
		if (this.handler != null)
			return this.alternate.getCatalogs();
			
		return this.next.getCatalogs();
	}
	
	@Override
	public SchemaInfo[] getSchemas(String catalog) throws Exception
	{
		if (this.handler != null)
			return this.alternate.getSchemas(catalog);
			
		return this.next.getSchemas(catalog);
	}
	
	@Override
	public TableInfo[] getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws Exception
	{
		// Patterns and type filters pass through untouched; how they match is decided by the
		// receiving layer.
		if (this.handler != null)
			return this.alternate.getTables(catalog, schemaPattern, tableNamePattern, types);
			
		return this.next.getTables(catalog, schemaPattern, tableNamePattern, types);
	}
	
	@Override
	public ColumnInfo[] getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws Exception
	{
		if (this.handler != null)
			return this.alternate.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
			
		return this.next.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
	}
	
	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception
	{
		if (this.handler != null)
			return this.alternate.getPrimaryKeys(catalog, schema, table);
			
		return this.next.getPrimaryKeys(catalog, schema, table);
	}

	@Override
	public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int direction) throws Exception
	{
		if (this.handler != null)
			return this.alternate.getForeignKeys(catalog, schema, table, direction);
			
		return this.next.getForeignKeys(catalog, schema, table, direction);
	}

	@Override
	public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception
	{
		if (this.handler != null)
			return this.alternate.getIndexes(catalog, schema, table);
			
		return this.next.getIndexes(catalog, schema, table);
	}

	@Override
	public SpParameterInfo[] getProcedureParameters(String catalog, String schemaPattern, String procedurePattern) throws Exception
	{
		if (this.handler != null)
			return this.alternate.getProcedureParameters(catalog, schemaPattern, procedurePattern);
			
		return this.next.getProcedureParameters(catalog, schemaPattern, procedurePattern);
	}
	
	@Override
	public SpInfo[] getProcedures(String catalog, String schemaPattern, String procedurePattern) throws Exception
	{
		if (this.handler != null)
			return this.alternate.getProcedures(catalog, schemaPattern, procedurePattern);
			
		return this.next.getProcedures(catalog, schemaPattern, procedurePattern);
	}

	@Override
	public SpParameterInfo[] getFunctionParameters(String catalog, String schemaPattern, String procedurePattern) throws Exception
	{
		if (this.handler != null)
			return this.alternate.getFunctionParameters(catalog, schemaPattern, procedurePattern);
			
		return this.next.getFunctionParameters(catalog, schemaPattern, procedurePattern);
	}
	
	@Override
	public SpInfo[] getFunctions(String catalog, String schemaPattern, String procedurePattern) throws Exception
	{
		if (this.handler != null)
			return this.alternate.getFunctions(catalog, schemaPattern, procedurePattern);
			
		return this.next.getFunctions(catalog, schemaPattern, procedurePattern);
	}
	
	@Override
	public IDataStatement createStatement(SQLQuery query) throws Exception
	{
		// The statement comes from whichever layer is selected now, while prepareQuery,
		// executeQuery and cancelQuery choose their target again, so handler should keep the same
		// value between creating a statement and using it.
		if (this.handler != null)
			return this.alternate.createStatement(query);
			
		return this.next.createStatement(query);
	}
	
	@Override
	public PreparedResult prepareQuery(IDataStatement statement) throws Exception
	{
		if (this.handler != null)
			return this.alternate.prepareQuery(statement);
			
		return this.next.prepareQuery(statement);
	}
	
	@Override
	public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int maxRows) throws Exception
	{
		if (this.handler != null)
			return this.alternate.executeQuery(statement, parameters, maxRows);
			
		return this.next.executeQuery(statement, parameters, maxRows);
	}
	
	@Override
	public void testConnection() throws Exception
	{
		if (this.handler != null)
			this.alternate.testConnection();
		else
			this.next.testConnection();
	}
	
	@Override
	public void connect() throws Exception
	{
		// With a handler set, the connection is opened on alternate, while disconnect still closes
		// through next.
		if (this.handler != null)
			this.alternate.connect();
		else
			this.next.connect();
	}
	
	@Override
	public void disconnect() throws Exception
	{
		// Ignores handler and always closes through next, so alternate is not disconnected here.
		this.next.disconnect();
	}

	@Override
	public void reset() throws Exception
	{
		if (this.handler != null)
			this.alternate.reset();
		else
			this.next.reset();
	}
	
	@Override
	public void setAutoCommit(boolean isAutoCommit) throws Exception
	{
		// Autocommit, transactions and isolation follow the same switch as queries, so they reach
		// the layer that executes statements at that moment.
		if (this.handler != null)
			this.alternate.setAutoCommit(isAutoCommit);
		else
			this.next.setAutoCommit(isAutoCommit);
	}
	
	@Override
	public void beginTransaction() throws Exception
	{
		if (this.handler != null)
			this.alternate.beginTransaction();
		else
			this.next.beginTransaction();
	}
	
	@Override
	public void commitTransaction() throws Exception
	{
		if (this.handler != null)
			this.alternate.commitTransaction();
		else
			this.next.commitTransaction();
	}

	@Override
	public void rollbackTransaction() throws Exception
	{
		if (this.handler != null)
			this.alternate.rollbackTransaction();
		else
			this.next.rollbackTransaction();
	}
	
	@Override
	public void setIsolationLevel(int isolation) throws Exception
	{
		if (this.handler != null)
			this.alternate.setIsolationLevel(isolation);
		else
			this.next.setIsolationLevel(isolation);
	}
	
	@Override
	public void cancelQuery(IDataStatement statement) throws Exception
	{
		if (this.handler != null)
			this.alternate.cancelQuery(statement);
		else
			this.next.cancelQuery(statement);
	}

	protected IDataConnection connection;
	/**
	 * Used in place of next whenever handler is non-null, so it must be non-null then.
	 */
	protected IDataAccess alternate;
	/**
	 * Acts only as the switch between alternate and next.
	 */
	protected InvocationHandler handler;
}
