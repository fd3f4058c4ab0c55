/*
 * Protects a table during a write by copying its rows into a temporary backup table and, when
 * needed, copying them back. The flags field links the two steps. createBackup runs only when
 * hasFlag(1) holds and stores 2 after a successful copy. restoreFromBackup runs only when
 * hasFlag(2) holds, then drops the backup and stores 1. Each step runs in a transaction that is
 * rolled back on failure and puts back the connection's original auto-commit setting on exit.
 */
package JalraTor;

import cdata.sql.ILogger;
import cdata.sql.SqlTable;

class TableBackupRestorer extends TableBackupHandler {
    private boolean keepBackup;

    public TableBackupRestorer(JdbcDataAccess connection, boolean logAsTxn, ILogger logger) {
        super(connection, logAsTxn, logger);
        // The same constructor argument goes to the base class and also controls the transaction
        // handling passed to every ColumnUtils call.
        this.keepBackup = logAsTxn;
    }

    @Override
    public void createBackup(SqlTable sqlTable) throws Exception {
        if (!hasFlag(1)) return;
        this.table = buildBackupTable(sqlTable);
        // Captured before the transaction begins so the finally block can restore the connection's
        // setting whether the backup succeeds or fails.
        boolean autoCommit = connection.getAutoCommit();
        try {

            ColumnUtils.beginTransactionIfNeeded(connection, true, this.keepBackup, logger);

            // try to create the backup.
            try {
                this.table = connection.createTempTableFrom(sqlTable, this.table, true, null);
            } catch (Exception ex) {
                if (logger != null)
                    logger.log(2, LogCategory.BACKUP.withConnId(connection.getConnectionId()),
                            "Unable to create the backup table of the '{0}' for backup. Error: {1}",
                            sqlTable.getFullName(), StringUtils3.errorMessage(ex));
                throw ex;
            }
            try {
                ColumnUtils.copyTable(connection, sqlTable, this.table);
                // Set only after the copy succeeds, so a failed copy does not mark the backup as
                // ready to restore.
                this.flags = 2;
            } catch (Exception ex) {
                if (logger != null)
                    logger.log(2, LogCategory.BACKUP.withConnId(connection.getConnectionId()),
                            "Unable to merge the original table '{0}' to the backup table for backup. Error: {1}",
                            sqlTable.getFullName(), StringUtils3.errorMessage(ex));
                throw ex;
            }
            ColumnUtils.commitTransactionIfNeeded(connection, true, this.keepBackup, logger);

        } catch (Exception ex) {
            ColumnUtils.rollbackTransactionIfNeeded(connection, true, this.keepBackup, logger, ex);
            throw ex;
        } finally {
            ColumnUtils.setAutoCommitIfDiffers(connection, autoCommit);
        }
    }

    @Override
    public void restoreFromBackup(SqlTable sqlTable) throws Exception {
        if (!hasFlag(2))
            return;
        boolean autoCommit = connection.getAutoCommit();
        try {
            ColumnUtils.beginTransactionIfNeeded(connection, true, this.keepBackup, logger);
            // delete rows in the original table
            try {
                // Clearing first means the copy below brings back exactly the backed-up rows
                // instead of adding them to the current ones.
                ColumnUtils.deleteFrom(connection, sqlTable);
            } catch (Exception ex) {
                if (logger != null)
                    logger.log(2, LogCategory.BACKUP.withConnId(connection.getConnectionId()),
                            "Unable to clear rows of the original table '{0}'. Error: {1}",
                            sqlTable.getFullName(), StringUtils3.errorMessage(ex));
                // the original table might have been partially modified, so try to roll back.
                throw ex;
            }

            // copy the backup rows back into the original table.
            try {
                ColumnUtils.copyTable(connection, this.table, sqlTable);
                // The backup is dropped and flags reset only after the copy succeeds, so a failed
                // restore keeps the backup table and leaves flags unchanged.
                dropBackup(sqlTable);
                this.flags = 1;
            } catch (Exception ex) {
                if (logger != null)
                    logger.log(2, LogCategory.RESTORE.withConnId(connection.getConnectionId()),
                            "Unable to merge the backup table back to the original table '{0}' for restoration. Error: {1}",
                            sqlTable.getFullName(), StringUtils3.errorMessage(ex));
                // the original table might have been partially modified, so try to roll back.
                throw ex;
            }
            ColumnUtils.commitTransactionIfNeeded(connection, true, this.keepBackup, logger);
        } catch (Exception ex) {
            // the original table might have been partially modified, so try to roll back.
            ColumnUtils.rollbackTransactionIfNeeded(connection, true, this.keepBackup, logger, ex);
            throw ex;
        } finally {
            ColumnUtils.setAutoCommitIfDiffers(connection, autoCommit);
        }
    }
}
