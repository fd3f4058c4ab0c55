/*
 * Backs up a table by dropping the backup name and renaming the table to it, and restores by
 * dropping the table and renaming the backup back. The flags field links the two methods.
 * createBackup runs only when hasFlag(1) holds and sets flags to 2 after its rename.
 * restoreFromBackup runs only when hasFlag(2) holds and sets flags back to 1. Each operation runs
 * through the transaction helpers, and the previous auto-commit setting is restored afterward.
 */
package JalraTor;

import cdata.sql.ILogger;
import cdata.sql.SqlTable;

/**
 * TableBackupCommand backs up a table by renaming it,
 * and restores the table from that backup.
 */
class TableBackupCommand extends TableBackupHandler
{
	/**
	 * Copied from shouldCheckCancel and passed to every begin, commit and rollback helper call.
	 */
	private boolean useTransaction;
	public TableBackupCommand(JdbcDataAccess jdbcDataAccess, boolean shouldCheckCancel, ILogger logger)
	{
		super(jdbcDataAccess, shouldCheckCancel, logger);
		useTransaction = shouldCheckCancel;
	}

	@Override
	public void createBackup(SqlTable table) throws Exception
	{
		if(!hasFlag(1))
		{
			return;
		}
		
		SqlTable backupTable = buildBackupTable(table);

		// Read before any transaction starts, so the finally block can restore auto-commit even on
		// failure.
		final boolean previousAutoCommit = connection.getAutoCommit();

		try
		{			
			ColumnUtils.beginTransactionIfNeeded(connection, true, useTransaction, logger);

			// A failure to drop the backup name is logged at level 5 and ignored, so the rename is
			// still attempted.
			try{
				ColumnUtils.dropTable(connection, backupTable);
			}catch(Exception e){
				if(logger != null)
					logger.log(5, LogCategory.TABLE.withConnId(connection.getConnectionId()), 
							"Unable to drop the table '{0}' for backup. Error: {1}", table.getFullName(), StringUtils3.getErrorMessage(e));	
			}

			try{
				ColumnUtils.renameTable(connection, table, backupTable);
				// flags changes only after a successful rename, so a failed rename leaves it as it
				// was.
				flags = 2;
			}catch(Exception e){
				if(logger != null)
					logger.log(2, LogCategory.TABLE.withConnId(connection.getConnectionId()).withCode("[Insert Temporary Table Mode]"), 
							"Unable to rename the table '{0}' for backup. Error: {1}", table.getFullName(), StringUtils3.getErrorMessage(e));				
				
				throw e;
			}
			ColumnUtils.commitTransactionIfNeeded(connection, true, useTransaction, logger);
		}
		catch (Exception e)
		{
			// Any failure, including a rethrown rename error, is rolled back before it propagates.
			ColumnUtils.rollbackTransactionIfNeeded(connection, true, useTransaction, logger, e);
			throw e;
		}
		finally
		{
			ColumnUtils.setAutoCommitIfDiffers(connection, previousAutoCommit);
		}
	}

	@Override
	public void restoreFromBackup(SqlTable table) throws Exception
	{
		if(!hasFlag(2))
		{
			return;
		}

		final boolean previousAutoCommit = connection.getAutoCommit();

		try
		{
			ColumnUtils.beginTransactionIfNeeded(connection, true, useTransaction, logger);

			try{
				// Unlike in createBackup, a failure to drop here aborts the restore and leaves the
				// backup table untouched.
				ColumnUtils.dropTable(connection, table);
			}catch(Exception e){
				if(logger != null)
					logger.log(5, LogCategory.TABLE.withConnId(connection.getConnectionId()), 
							"Unable to drop the table '{0}' for restoration. Error: {1}", table.getFullName(), StringUtils3.getErrorMessage(e));
				throw e;
			}

			SqlTable backupTable = buildBackupTable(table);

			try{
				ColumnUtils.renameTable(connection, backupTable, table);
				// Set back to 1 only after the rename succeeds, which allows the next
				// createBackup.
				flags = 1;
			}catch(Exception e){
				if(logger != null)
					logger.log(2, LogCategory.TABLE.withConnId(connection.getConnectionId()), 
							"Unable to rename the backup table back to the table '{0}' for restoration. Error: {1}", table.getFullName(), StringUtils3.getErrorMessage(e));				
				throw e;
			}

			ColumnUtils.commitTransactionIfNeeded(connection, true, useTransaction, logger);
		}
		catch (Exception e)
		{
			ColumnUtils.rollbackTransactionIfNeeded(connection, true, useTransaction, logger, e);

			throw e;
		}
		finally
		{
			ColumnUtils.setAutoCommitIfDiffers(connection, previousAutoCommit);
		}
	}
}
