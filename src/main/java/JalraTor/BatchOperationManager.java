package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.IBatchOperationMgr;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.ILogger;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.StatementType;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * A Batch Operation Manager that passes batches to the first batch-capable
 * data access of the connection.
 **/
public class BatchOperationManager implements IBatchOperationMgr
{
	
	/**
	 * Counts executions; it is incremented after every execute, whether or not it succeeds.
	 */
	int           batchNumber = 1;

	private static QueryParameterCollection      emptyParameters = new QueryParameterCollection();

	private ConnectionContext               connection;
	private IBatchOperationMgr                   delegate;
	private Hashtable<String,String> processedQueries;
	private boolean                disableAutoCommit;

	private ILogger                 logger;
	private int                     logLevel;
	private HashMap<StatementType, ArrayList<TableHandle>> batchStatements = new HashMap<StatementType, ArrayList<TableHandle>>();
	
	/**
	 *
	 * Create a new batch operation manager for the given connection.
	 *
	 * @param connection The connetion using this batch manager.
	 */
	public BatchOperationManager(final ConnectionContext connection)
	{
		this.connection = connection;
		processedQueries = new Hashtable<String,String>();
		try
		{
			// When no data access in the chain supports batching, the delegate stays null and
			// every operation becomes a no-op that returns empty or zero.
			delegate = findBatchManager(connection);
		}
		catch (final Exception exception)
		{
		}

		disableAutoCommit = this.connection.getBooleanProperty("DisableAutoCommitInBatch", this.connection.getBooleanOption(DbOptions.DisableAutoCommitInBatch, true));
		logLevel = this.connection.getVerbosity();

		logger = this.connection.getLogger();
		// Track the sql statements that are added to the batch so the user can know which statements are executed.
		if( logger != null && logLevel >= 2 )
			batchStatements = new HashMap<StatementType, ArrayList<TableHandle>>();
	}

	private void recordBatchEntry( final SqlParser sql )
	{
		// Recorded after the delegate has added the entry, so count minus one is the index of the
		// entry just added.
		final int index = delegate.getBatchCount() - 1;
		final StatementType statementType = sql.getStatementType();
		final SqlTable table = sql.getStatement() == null ? null : sql.getStatement().getTable();

		if( !batchStatements.containsKey( statementType ))
		{
			batchStatements.put( statementType, new ArrayList<TableHandle>() );
		}
		batchStatements.get( statementType ).add( new TableHandle( index, table ));
	}

	/**
	 * Add a query to the batch.
	 *
	 * @param query The query to add to the batch.
	 *
	  * @throws Exception Exception
	 */
	@Override
	public void addBatch( final IDataStatement handle, final SqlParser query )
		throws Exception
	{
		if (delegate != null)
		{
			// Validation runs once for each distinct query text until the batch is cleared.
			cacheQuery(query);

			if( logger != null && logLevel >= 4 )
			{
			   final StringBuilder builder = new StringBuilder();
			   builder.append( "Executing general addbatch operation." );
			   builder.append( " Query:");
			   builder.append( query.getStatement() == null ? query.getOriginal() : query.getStatement().toString() );
			   builder.append( "." );

			   connection.getLogger().log( 4, LogCategory.BATCH, builder.toString() );
			}
			delegate.addBatch( handle, query );
			if( logger != null && logLevel >= 2 )
			{
				recordBatchEntry( query );
			}
		}
	}

	/**
	 * Add a parameterized query to the batch.
	 *
	 * @param query The query to add to the batch.
	 * @param queryParameters The parameters to include for the query.
	 *
	* @throws Exception Exception
	 */
	@Override
	public void addBatch(
		final IDataStatement handle,
		final SqlParser query,
		final QueryParameterCollection queryParameters)
	throws Exception
	{
		if (delegate != null)
		{
			cacheQuery(query);

			// Log the insert/update queries being executed
			if( logger != null && logLevel >= 4)
			{
			   final StringBuilder builder = new StringBuilder();
			   builder.append( "Executing general addbatch operation." );
			   builder.append( " Query:");
			   builder.append( query.getStatement() == null ? query.getOriginal() : query.getStatement().toString() );

			   builder.append( "." );

			   connection.getLogger().log( 4, LogCategory.BATCH, builder.toString() );

			}
			delegate.addBatch(handle, query, queryParameters);

			// Log the parameter values
			if( logger != null )
			{
				if( logLevel >= 4 )
				{
					final StringBuilder builder = new StringBuilder();
					builder.append( "Inserted data. Parameters:" );
					for( int i = 0; i < queryParameters.size(); i++)
					{
						if( i != 0 )
						{
							builder.append( "," );
						}
						final Object paramVal = queryParameters.get(i).getOriginalValue();
						if( paramVal == null )
						{
							builder.append( "[null]" );
						}
						else if( Constants2.EXPLICIT_NULL.equals(paramVal) )
						{
							builder.append( "EXPLICIT_NULL" );
						}
						else
						{
							builder.append( paramVal );
						}
					}
					builder.append( "." );

					connection.getLogger().log( 4, LogCategory.BATCH, builder.toString() );
				}

				if( logLevel >= 2 )
				{
					recordBatchEntry( query );
				}
			}
		}
	}

	/**
	 * Clear the current batch operation.
	 *
	  * @throws Exception Exception
	 */
	@Override
	public void clearBatch()
		throws Exception
	{
		processedQueries.clear();
		if (delegate != null)
		{
			delegate.clearBatch();
		}

		if( batchStatements != null )
		{
			batchStatements.clear();
		}
	}

	/**
	 * Execute the current batch of operations.
	 *
	 * @return The result of the batch update.
	 * @throws Exception The exception
	 */
	@Override
	public int[]  executeBatch()
		throws Exception
	{
		boolean changedAC = false;

		try
		{
			// Auto-commit is switched off for the batch only when it is currently on; failing to
			// switch it is logged and the batch still runs.
			if (disableAutoCommit && isAutoCommitEnabled())
			{
				changedAC = setAutoCommit(false);
			}
		}
		catch (final Exception exception)
		{
			connection.log(2, LogCategory.BATCH, exception.getMessage());
		}



		try
		{
			int[] result = new int[0];
 			if (delegate != null)
			{
				result = delegate.executeBatch();
				// The commit happens only if auto-commit was turned off here; otherwise the caller
				// keeps control of the transaction.
				if (changedAC)
					connection.commit();
			}

			if( logger != null && logLevel >= 2)
			{
				logBatchSummary();
			}


			return result;
		}
		catch (final Exception e)
		{
			// A failure rolls back the connection only if auto-commit was turned off here, and is wrapped with the "Batch" context.
			if (changedAC)
				connection.rollback();
			throw new ConnectorException( "Batch", ExceptionText.getMessage( e ), e );
		}
		finally
		{
			if( batchStatements != null )
			{
				batchStatements.clear();
			}
			batchNumber++;
			// Restores auto-commit even when the batch failed, after the rollback.
			if( changedAC )
			{
				setAutoCommit( true );
			}
		}


	}

	/*
	 * Log the batch results in a high level summary
	 * Ex:
	 *  Executed batch insert on [TableName]. Operations: X. Affected rows: X. Failures: X.
	 */
	private void logBatchSummary()
	{
		final Enumeration statementTypes = StringUtils3.keys( batchStatements );


		while( statementTypes.hasMoreElements() )
		{
			final StatementType statementType = (StatementType) statementTypes.nextElement();
			final ArrayList<TableHandle> statementList = batchStatements.get( statementType );
			// Marks entries already counted, so each table is summarised once for each statement
			// type.
			final boolean[] externalOperationExecuted = new boolean[ statementList.size() ];
			int operationCount;
			int affectedRows;
			int failures;

			final String statementTypeString = statementType.toString();

			for( int pos = 0 ; pos < statementList.size(); pos++ )
			{
				if( externalOperationExecuted[pos] )
					continue;

				operationCount = 0;
				affectedRows = 0;
				failures = 0;

				final TableHandle curr = statementList.get( pos );
				final String table = curr.table == null ? "UNKNOWN TABLE" : curr.table.getFullName();
				// Gathers every later entry for the same table, adding up affected rows and
				// failures, and logs each failure at level 1.
				for( int pos2 = pos; pos2 < statementList.size(); pos2++ )
				{
					if( externalOperationExecuted[pos2] )
						continue;

					final TableHandle curr2 = statementList.get( pos2 );
					final String table2 = curr2.table == null ? "UNKNOWN TABLE" : curr2.table.getFullName();

					if( table2.equals(table) )
					{
						externalOperationExecuted[pos2] = true;
						operationCount++;
						affectedRows += getBatchAffectedRows( curr2.handle );
						if( getBatchError( curr2.handle ) != null )
						{
							final StringBuilder errorMessageBuilder = new StringBuilder(  );
							errorMessageBuilder.append( "Executing batch failed. Error: " );
							errorMessageBuilder.append( StringUtils3.getMessage( getBatchError(curr2.handle) ) );
							connection.getLogger().log( 1, LogCategory.BATCH, errorMessageBuilder.toString() );
							failures++;
						}
					}
				}

				// Execute the log message for this table operation.
				final String executedStatementMessage = MessageFormatter.format( "Executed batch {0} on [{1}]. Operations: {2}. Affected rows: {3}. Failures: {4}.",
						statementTypeString, table, operationCount, affectedRows, failures );
				connection.log( 2, LogCategory.BATCH, executedStatementMessage );
			}
		}
	}

	/**
	 * Get the affected rows for the given handle.
	 *
	 * @param handle The handle to check.
	 *
	 * @return The affected row count.
	 */
	@Override
	public int getBatchAffectedRows(final int handle)
	{
		if (delegate != null)
		{
			return delegate.getBatchAffectedRows(handle);
		}

		return 0;
	}

	/**
	 * Get the error for the given batch.
	 *
	 * @param handle The handle to check.
	 *
	 * @return The exception that occurred, if any.
	 */
	@Override
	public Exception getBatchError(final int handle)
	{
		if (delegate != null)
		{
			return delegate.getBatchError(handle);
		}

		return null;
	}

	/**
	 * Get the count of elements in the current batch.
	 *
	 * @return The number of items in the batch.
	 */
	@Override
	public int getBatchCount()
	{
		if (delegate != null)
		{
			return delegate.getBatchCount();
		}

		return 0;
	}

	/**
	 * Set a context variable on the underlying batch manager.
	 *
	 * @param name The name of the variable.
	 * @param value The value of the variable.
	 */
	@Override
	public void setContextVariable(final String name, final String value)
	{
		if (delegate != null)
		{
			delegate.setContextVariable(name, value);
		}
	}

	private static IBatchOperationMgr findBatchManager(
		final ConnectionContext dbcon)
	throws Exception
	{
		IDataAccess access = dbcon.getDataAccess();
		// Walks the data access chain and returns the first element that can also manage batches.
		while (access != null)
		{
			if (access instanceof IBatchOperationMgr)
				return ((IBatchOperationMgr) access);
			access = access.getNext();
		}
		return null;
	}

	private boolean isAutoCommitEnabled() throws Exception
	{
		return connection.getAutoCommit();
	}

	private boolean setAutoCommit(final boolean autocommit) throws Exception
	{
		connection.setAutoCommit(autocommit);
		return true;
	}

	private void cacheQuery(final SqlParser query) throws Exception
	{
		if (query == null || query.getOriginal() == null)
		{
			return;
		}

		if (processedQueries.containsKey(query.getOriginal()))
		{
			return;
		}

		// Validation is cached by original text, so a repeated query is checked only once.
		ValueHelper.checkBatchUpdate(query, connection);

		processedQueries.put(query.getOriginal(), "true");
	}
}
