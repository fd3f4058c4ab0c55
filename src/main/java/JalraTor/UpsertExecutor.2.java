package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ILogger;
import cdata.sql.IResultSet;
import cdata.sql.SqlTable;

import java.sql.PreparedStatement;

/**
 * Writes rows through the connection's upsert statement instead of SQL built by buildSql.
 */
class UpsertExecutor extends RowCacheTransfer
{
	public UpsertExecutor(final JdbcDataAccess connection, final ILogger logger, final int logLevel)
	{
		super(connection, logger, logLevel);
	}

	@Override
	public BatchResult buildResult(final IResultSet reader, final SqlTable table,
			final ColumnInfo[] columnInfo, final Integer[] precisions,
			final ConnectionSettings6 options) throws Exception
	{
		PreparedStatement pstmt = null;
		BatchResult result = null;

		try
		{
			// Holding the JDBC connection's lock keeps other threads from interleaving statements
			// or transaction changes on it during the batch.
			synchronized (connection.getJdbcConnection())
			{
				pstmt = prepareStatement2(table, columnInfo, precisions, options);

				ConnectionSettings6 stmtOptions = options.copy();
				// A negative timeout is normalized to 0 for the transfer. Under JDBC, 0 means no
				// limit.
				if (stmtOptions.timeoutSeconds < 0)
					stmtOptions.timeoutSeconds = 0;
				boolean autoCommit = connection.getAutoCommit();
				try
				{
					SqlTableOps.beginTransactionIfNeeded(connection, false, options.autoCommit, logger);
					try
					{
						connection.beginTableWrite(table, options);
						result = transferRows(pstmt, reader, columnInfo, precisions, stmtOptions);
					} finally
					{
						// endTableWrite runs even when the transfer fails, so the begin/end calls
						// stay paired.
						connection.endTableWrite(table, options);
					}
					SqlTableOps.commitTransactionIfNeeded(connection, false, options.autoCommit, logger);
				} catch(Exception e)
				{
					SqlTableOps.rollbackTransactionIfNeeded(connection, true, options.autoCommit, logger, e);
					throw e;
				} finally
				{
					// The auto-commit mode captured before the transaction is restored on every
					// path, including rollback.
					SqlTableOps.setAutoCommitIfDiffers(connection, autoCommit);
				}
			}
		} finally
		{
			if (pstmt != null)
				pstmt.close();
		}

		// An empty result is returned rather than null when no transfer result was produced.
		if (result == null)
			result = new BatchResult();

		return result;
	}

	@Override
	protected String buildSql(final SqlTable table, final ColumnInfo[] columnInfo,
			final Integer[] precisions, final ConnectionSettings6 options) throws Exception
	{
		return null;
		/*
		 * SQL resolution is delegated to prepareUpsertStatement.
		 */
	}

	@Override
	protected PreparedStatement prepareStatement2(final SqlTable table,
			final ColumnInfo[] columnInfo, final Integer[] precisions,
			final ConnectionSettings6 options) throws Exception
	{
		if (logger != null)
			logger.log(4, LogCategory.SQL.withConnId(connection.getConnectionId()),
					"Preparing upsert statement.");
		return connection.prepareUpsertStatement(table, columnInfo, precisions);
	}

	@Override
	protected void addBatchRow(final PreparedStatement pstmt, final Object[] values,
			final int[] types) throws Exception
	{
		connection.setUpsertParameters(pstmt, values);
		pstmt.addBatch();
	}
}
