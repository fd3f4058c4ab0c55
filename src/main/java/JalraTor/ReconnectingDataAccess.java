/*
 * Wraps an IDataAccess so that, when it was built over a ClusterConnection, a failed call is
 * offered to handleFailover. If handleFailover accepts, the delegate is disconnected, reconnected
 * and the call is run once more. Without a ClusterConnection most calls go straight to the
 * delegate. The delegate object is kept through a failover, and only its connection is renewed.
 * onUnavailable is the cluster callback: if failover is declined, it runs the listener stored by
 * setConnectionListener.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IRelationalDataAccess;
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

public class ReconnectingDataAccess implements ClusterListener, IDataAccess, IRelationalDataAccess
{
  /**
   * Every call is forwarded to this one object, and a failover reconnects it in place instead of
   * replacing it.
   */
  private IDataAccess delegate;
  /**
   * Stays null unless the constructor received a ClusterConnection, and that null is what skips
   * the retry logic in most methods.
   */
  private ClusterConnection recovery;

  /**
   * Runs when the cluster reports the connection unavailable and failover is declined.
   */
  private ThrowingRunnable connectionListener;

  public ReconnectingDataAccess(ExtendedDataConnection clusterConnection, IDataAccess dataAccess )
  {
	super();
	delegate = dataAccess;
	if (clusterConnection instanceof ClusterConnection)
	{
	  recovery = (ClusterConnection)clusterConnection;
	}
  }

  public void setConnectionListener(Object connectionListener) {
	// An argument that is not a ThrowingRunnable is ignored and leaves any earlier listener in
	// place.
	if (connectionListener instanceof ThrowingRunnable)
	{
	  this.connectionListener = (ThrowingRunnable)connectionListener;
	}
  }

  @Override
  public void onUnavailable() {
	if (this.connectionListener != null) {
	  // A synthetic DriverException2 stands for the lost connection so handleFailover can judge it
	  // like a real failure. The listener runs only when failover is declined, and a failure in
	  // the listener is logged at level 2 instead of being thrown.
	  DriverException2 ex = new DriverException2("ClusterConnection",
		  "Connection disconnected, reason: fireUnavailable");
	  if (!recovery.handleFailover(ex, delegate)) {
		try {
		  this.connectionListener.run();
		} catch (Exception inner) {
		  if (recovery.getLogger() != null) {
			recovery.getLogger().log(2, LogCategory.CONNECTION, "Failed to disconnect the DataConnection, error: " +
				StringUtils3.getErrorMessage(inner));
		  }
		}
	  }
	}
  }

  @Override
  public IDataAccess getNext() throws Exception
  {
	return delegate;
  }

  @Override
  public int getIsolationLevel() throws Exception
  {
	// The getters below all follow this pattern. The call gets one attempt; on failure
	// handleFailover decides. If it returns true, the delegate reconnects and the call runs once
	// more, and a second failure propagates. If it returns false, the original exception is
	// rethrown.
	if (recovery != null) {
	  try {
		return delegate.getIsolationLevel();
	  } catch (Exception ex) {
		if (recovery.handleFailover(ex, delegate)) {
		  delegate.disconnect();
		  delegate.connect();
		  return delegate.getIsolationLevel();
		}
		throw ex;
	  }
	}
	else {
	  return delegate.getIsolationLevel();
	}
  }

  @Override
  public boolean getAutoCommit() throws Exception
  {
	if (recovery != null) {
	  try {
		return delegate.getAutoCommit();
	  } catch (Exception ex) {
		if (recovery.handleFailover(ex, delegate)) {
		  delegate.disconnect();
		  delegate.connect();
		  return delegate.getAutoCommit();
		}
		throw ex;
	  }
	}
	else {
	  return delegate.getAutoCommit();
	}
  }

  @Override
  public CatalogInfo[] getCatalogs() throws Exception
  {
	if (recovery != null) {
	  try {
		return delegate.getCatalogs();
	  } catch (Exception ex) {
		if (recovery.handleFailover(ex, delegate)) {
		  delegate.disconnect();
		  delegate.connect();
		  return delegate.getCatalogs();
		}
		throw ex;
	  }
	}
	else {
	  return delegate.getCatalogs();
	}
  }

  @Override
  public SchemaInfo[] getSchemas(String catalog) throws Exception
  {
	if (recovery != null) {
	  try {
		return delegate.getSchemas(catalog);
	  } catch (Exception ex) {
		if (recovery.handleFailover(ex, delegate)) {
		  delegate.disconnect();
		  delegate.connect();
		  return delegate.getSchemas(catalog);
		}
		throw ex;
	  }
	}
	else {
	  return delegate.getSchemas(catalog);
	}
  }

  @Override
  public TableInfo[] getTables(String catalog, String schema, String pattern, String[] tableTypes) throws Exception
  {
	if (recovery != null) {
	  try {
		return delegate.getTables(catalog, schema, pattern, tableTypes);
	  } catch (Exception ex) {
		if (recovery.handleFailover(ex, delegate)) {
		  delegate.disconnect();
		  delegate.connect();
		  return delegate.getTables(catalog, schema, pattern, tableTypes);
		}
		throw ex;
	  }
	}
	else {
	  return delegate.getTables(catalog, schema, pattern, tableTypes);
	}
  }

  @Override
  public ColumnInfo[] getColumns(String catalog, String schema, String table, String pattern) throws Exception
  {
	if (recovery != null) {
	  try {
		return delegate.getColumns(catalog, schema, table, pattern);
	  } catch (Exception ex) {
		if (recovery.handleFailover(ex, delegate)) {
		  delegate.disconnect();
		  delegate.connect();
		  return delegate.getColumns(catalog, schema, table, pattern);
		}
		throw ex;
	  }
	}
	else {
	  return delegate.getColumns(catalog, schema, table, pattern);
	}
  }

  @Override
  public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception
  {
	if (recovery != null) {
	  try {
		return delegate.getIndexes(catalog, schema, table);
	  } catch (Exception ex) {
		if (recovery.handleFailover(ex, delegate)) {
		  delegate.disconnect();
		  delegate.connect();
		  return delegate.getIndexes(catalog, schema, table);
		}
		throw ex;
	  }
	}
	else {
	  return delegate.getIndexes(catalog, schema, table);
	}
  }

  @Override
  public SpInfo[] getProcedures(String catalog, String schema, String pattern) throws Exception
  {
	if (recovery != null) {
	  try {
		return delegate.getProcedures(catalog, schema, pattern);
	  } catch (Exception ex) {
		if (recovery.handleFailover(ex, delegate)) {
		  delegate.disconnect();
		  delegate.connect();
		  return delegate.getProcedures(catalog, schema, pattern);
		}
		throw ex;
	  }
	}
	else {
	  return delegate.getProcedures(catalog, schema, pattern);
	}
  }

  @Override
  public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String pattern) throws Exception
  {
	if (recovery != null) {
	  try {
		return delegate.getProcedureParameters(catalog, schema, pattern);
	  } catch (Exception ex) {
		if (recovery.handleFailover(ex, delegate)) {
		  delegate.disconnect();
		  delegate.connect();
		  return delegate.getProcedureParameters(catalog, schema, pattern);
		}
		throw ex;
	  }
	}
	else {
	  return delegate.getProcedureParameters(catalog, schema, pattern);
	}
  }

  @Override
  public SpInfo[] getFunctions(String catalog, String schema, String pattern) throws Exception
  {
	if (recovery != null) {
	  try {
		return delegate.getFunctions(catalog, schema, pattern);
	  } catch (Exception ex) {
		if (recovery.handleFailover(ex, delegate)) {
		  delegate.disconnect();
		  delegate.connect();
		  return delegate.getFunctions(catalog, schema, pattern);
		}
		throw ex;
	  }
	}
	else {
	  return delegate.getFunctions(catalog, schema, pattern);
	}
  }

  @Override
  public SpParameterInfo[] getFunctionParameters(String catalog, String schema, String pattern) throws Exception
  {
	if (recovery != null) {
	  try {
		return delegate.getFunctionParameters(catalog, schema, pattern);
	  } catch (Exception ex) {
		if (recovery.handleFailover(ex, delegate)) {
		  delegate.disconnect();
		  delegate.connect();
		  return delegate.getFunctionParameters(catalog, schema, pattern);
		}
		throw ex;
	  }
	}
	else {
	  return delegate.getFunctionParameters(catalog, schema, pattern);
	}
  }

  @Override
  public IDataStatement createStatement(SQLQuery query) throws Exception
  {
	// Unlike the other methods, this one checks delegate rather than recovery. A null delegate
	// yields a null statement, and a retry still needs a non-null recovery.
	if (delegate != null) {
	  try {
		return delegate.createStatement(query);
	  } catch (Exception ex) {
		if (recovery != null && recovery.handleFailover(ex, delegate)) {
		  delegate.disconnect();
		  delegate.connect();
		  return delegate.createStatement(query);
		}
		throw ex;
	  }
	}
	else {
	  return null;
	}
  }

  @Override
  public PreparedResult prepareQuery(IDataStatement statement) throws Exception
  {
	if( recovery != null )
	{
	  try
	  {
		return delegate.prepareQuery(statement);
	  }
	  catch( Exception ex )
	  {
		// A statement created on the old connection belongs to the dropped session, so it is
		// closed and rebuilt from its query. The rebuild goes through this wrapper's
		// createStatement, with its own failover handling, and the new statement is the one
		// prepared.
		if( recovery.handleFailover( ex,delegate ))
		{
		  delegate.disconnect(); // reinit the DAC
		  delegate.connect();
		  statement.close(); // clean up the expired statement
		  statement = createStatement( statement.getQuery() );
		  return delegate.prepareQuery(statement);
		}
		throw ex;
	  }
	}
	return delegate.prepareQuery(statement);
  }

  @Override
  public IResultSet executeQuery(IDataStatement statement,
	  QueryParameterCollection queryParameters, int pageSize) throws Exception
  {
	if( recovery != null )
	{
	  try
	  {
		return delegate.executeQuery(statement,queryParameters,pageSize);
	  }
	  catch( Exception ex )
	  {
		// Only the local variable is replaced here, so the caller's reference still points to the
		// closed statement; the result set comes from the recreated one.
		if( recovery.handleFailover( ex,delegate ))
		{
		  delegate.disconnect(); // reinit the DAC
		  delegate.connect();
		  statement.close(); // clean up the expired statement
		  statement = createStatement( statement.getQuery() );
		  return delegate.executeQuery(statement,queryParameters,pageSize);
		}
		throw ex;
	  }
	}
	return delegate.executeQuery(statement,queryParameters,pageSize);

  }

  @Override
  public void testConnection() throws Exception
  {

	if (recovery != null) {
	  try {
		delegate.testConnection();
	  } catch (Exception ex) {
		// The retry here follows a disconnect with no connect in between.
		if (recovery.handleFailover(ex, delegate)) {
		  delegate.disconnect(); // reinit the DAC
		  delegate.testConnection();
		} else {
		  throw ex;
		}
	  }
	} else {
	  delegate.testConnection();
	}

  }

  @Override
  public void connect() throws Exception
  {

	if (recovery != null) {
	  try {
		delegate.connect();
	  } catch (Exception ex) {
		// After a failed connect that failover accepts, the delegate is disconnected to drop any
		// partial state and then connected again.
		if (recovery.handleFailover(ex, delegate)) {
		  delegate.disconnect(); // reinit the DAC
		  delegate.connect();
		} else {
		  throw ex;
		}
	  }
	} else {
	  delegate.connect();
	}

  }

  @Override
  public void disconnect() throws Exception
  {
	// Disconnect is never retried or passed to failover.
	if (delegate != null) {
	  delegate.disconnect();
	}
  }

  @Override
  public void reset() throws Exception
  {

	// With no ClusterConnection, reset is forwarded straight to the delegate.
	if (recovery != null) {
	  try {
		if (delegate != null) {
		  delegate.reset();
		}
	  } catch (Exception ex) {
		// As in testConnection, the retry follows a disconnect with no connect.
		if (recovery.handleFailover(ex, delegate)) {
		  delegate.disconnect(); // reinit the DAC
		  delegate.reset();
		} else {
		  throw ex;
		}
	  }
	} else if (delegate != null) {
	  delegate.reset();
	}

  }

  @Override
  public void setAutoCommit(boolean autoCommit) throws Exception
  {

	if (recovery != null) {
	  try {
		delegate.setAutoCommit(autoCommit);
	  } catch (Exception ex) {
		// The setting is applied again on the new connection, because the reconnected session
		// starts from its own defaults.
		if (recovery.handleFailover(ex, delegate)) {
		  delegate.disconnect(); // reinit the DAC
		  delegate.connect();
		  delegate.setAutoCommit(autoCommit);
		} else {
		  throw ex;
		}
	  }
	} else {
	  delegate.setAutoCommit(autoCommit);
	}

  }

  @Override
  public void beginTransaction() throws Exception
  {

	if (recovery != null) {
	  try {
		delegate.beginTransaction();
	  } catch (Exception ex) {
		if (recovery.handleFailover(ex, delegate)) {
		  delegate.disconnect(); // reinit the DAC
		  delegate.connect();
		  delegate.beginTransaction();
		} else {
		  throw ex;
		}
	  }
	} else {
	  delegate.beginTransaction();
	}

  }

  @Override
  public void commitTransaction() throws Exception
  {

	if (recovery != null) {
	  try {
		delegate.commitTransaction();
	  } catch (Exception ex) {
		if (recovery.handleFailover(ex, delegate)) {
		  delegate.disconnect(); // reinit the DAC
		  // A fresh connection runs against a new session without the work from before the
		  // failure, so the commit is not retried and the failure goes to the caller.
		  delegate.connect();
		  throw ex;
		} else {
		  throw ex;
		}
	  }
	} else {
	  delegate.commitTransaction();
	}

  }

  @Override
  public void rollbackTransaction() throws Exception
  {

	if (recovery != null) {
	  try {
		delegate.rollbackTransaction();
	  } catch (Exception ex) {
		// Unlike commit, rollback runs again on the reconnected session.
		if (recovery.handleFailover(ex, delegate)) {
		  delegate.disconnect(); // reinit the DAC
		  delegate.connect();
		  delegate.rollbackTransaction();
		} else {
		  throw ex;
		}
	  }
	} else {
	  delegate.rollbackTransaction();
	}

  }

  @Override
  public void setIsolationLevel(int isolationLevel) throws Exception
  {


	if( recovery != null )
	{
	  try
	  {
		delegate.setIsolationLevel(isolationLevel);
	  }
	  catch( Exception ex )
	  {
		if( recovery.handleFailover( ex,delegate ))
		{
		  delegate.disconnect(); // reinit the DAC
		  delegate.connect();
		  delegate.setIsolationLevel(isolationLevel);
		}
		else
		{
		  throw ex;
		}
	  }
	}
	else
	{
	  delegate.setIsolationLevel(isolationLevel);
	}

  }

  @Override
  public void cancelQuery(IDataStatement dataStatement) throws Exception
  {

	if( recovery != null )
	{
	  try
	  {
		delegate.cancelQuery(dataStatement);
	  }
	  catch( Exception ex )
	  {
		// The retry passes the same dataStatement that was created before the reconnect.
		if( recovery.handleFailover( ex,delegate ))
		{
		  delegate.disconnect(); // reinit the DAC
		  delegate.connect();
		  delegate.cancelQuery(dataStatement);
		}
		else
		{
		  throw ex;
		}
	  }
	}
	else
	{
	  delegate.cancelQuery(dataStatement);
	}

  }

  @Override
  public IResultSet getRelationalCatalogs(String schemaPattern) throws Exception
  {
	if( recovery != null )
	{
	  try
	  {
		// A delegate that is not IRelationalDataAccess yields null instead of an error, both on
		// the first attempt and after a reconnect.
		if (!( delegate instanceof IRelationalDataAccess ))
		  return null;
		return ((IRelationalDataAccess)delegate).getRelationalCatalogs(schemaPattern);
	  }
	  catch( Exception ex )
	  {
		if( recovery.handleFailover( ex,delegate ))
		{
		  delegate.disconnect(); // reinit the DAC
		  delegate.connect();
		  if (!( delegate instanceof IRelationalDataAccess ))
			return null;
		  return ((IRelationalDataAccess)delegate).getRelationalCatalogs(schemaPattern);
		}
		else
		{
		  throw ex;
		}
	  }
	}
	else
	{
	  if (!( delegate instanceof IRelationalDataAccess ))
		return null;
	  return ((IRelationalDataAccess)delegate).getRelationalCatalogs(schemaPattern);
	}
  }

  @Override
  public IResultSet getRelationalUsers(String userPattern) throws Exception
  {
	if( recovery != null )
	{
	  try
	  {
		if (!( delegate instanceof IRelationalDataAccess ))
		  return null;
		return ((IRelationalDataAccess)delegate).getRelationalUsers(userPattern);
	  }
	  catch( Exception ex )
	  {
		if( recovery.handleFailover( ex,delegate ))
		{
		  delegate.disconnect(); // reinit the DAC
		  delegate.connect();
		  if (!( delegate instanceof IRelationalDataAccess ))
			return null;
		  return ((IRelationalDataAccess)delegate).getRelationalUsers(userPattern);
		}
		else
		{
		  throw ex;
		}
	  }
	}
	else
	{
	  if (!( delegate instanceof IRelationalDataAccess ))
		return null;
	  return ((IRelationalDataAccess)delegate).getRelationalUsers(userPattern);
	}
  }

  @Override
  public void changeCatalog(String catalog) throws Exception
  {
	// changeCatalog has no failover handling and does nothing for a delegate that is not
	// relational.
	if( !( delegate instanceof IRelationalDataAccess ))
	  return;
	((IRelationalDataAccess)delegate).changeCatalog(catalog);
  }

  @Override
  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception
  {
	// The key lookups here and in getForeignKeys use the same single-retry pattern as the other
	// metadata getters.
	if (recovery != null) {
	  try {
		return delegate.getPrimaryKeys(catalog, schema, table);
	  } catch (Exception ex) {
		if (recovery.handleFailover(ex, delegate)) {
		  delegate.disconnect();
		  delegate.connect();
		  return delegate.getPrimaryKeys(catalog, schema, table);
		}
		throw ex;
	  }
	}
	else {
	  return delegate.getPrimaryKeys(catalog, schema, table);
	}
  }

  @Override
  public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int foreignKeyType) throws Exception
  {
	if (recovery != null) {
	  try {
		return delegate.getForeignKeys(catalog, schema, table, foreignKeyType);
	  } catch (Exception ex) {
		if (recovery.handleFailover(ex, delegate)) {
		  delegate.disconnect();
		  delegate.connect();
		  return delegate.getForeignKeys(catalog, schema, table, foreignKeyType);
		}
		throw ex;
	  }
	}
	else {
	  return delegate.getForeignKeys(catalog, schema, table, foreignKeyType);
	}
  }
}
