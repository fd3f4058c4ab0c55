/*
 * Base class for creating, restoring and dropping a backup copy of a table, with flags recording
 * which step is due. A new handler holds FLAG_CREATE_BACKUP; dropBackup acts only once
 * FLAG_DROP_BACKUP is set, and resets the flags to create after a successful drop.
 */
package JalraTor;

import cdata.sql.ILogger;
import cdata.sql.SqlTable;

abstract class TableBackupHandler {

  public static final int FLAG_CREATE_BACKUP = 1;
  public static final int FLAG_DROP_BACKUP = 2;

  protected JdbcDataAccess connection;
  protected ILogger logger;
  protected int flags;
  protected SqlTable table;
  private boolean useBackup;

  public TableBackupHandler(JdbcDataAccess connection, boolean useBackup, ILogger logger) {
    this.connection = connection;
    this.logger = logger;
    this.useBackup = useBackup;
    this.flags = FLAG_CREATE_BACKUP;
  }

  public abstract void createBackup(SqlTable table) throws Exception;

  public abstract void restoreFromBackup(SqlTable table) throws Exception;

  public void dropBackup(SqlTable sourceTable) {
    if (!hasFlag(FLAG_DROP_BACKUP)) {
      return;
    }

    // If no backup table is remembered yet, its name is derived from the source table.
    if (table == null) {
      table = buildBackupTable(sourceTable);
    }

    try {
      boolean originalState = connection.getAutoCommit();
      try {
        ColumnUtils.beginTransactionIfNeeded(connection, true, useBackup, logger);
        ColumnUtils.dropTable(connection, table);
        ColumnUtils.commitTransactionIfNeeded(connection, true, useBackup, logger);
      } catch (Exception ex) {
        ColumnUtils.rollbackTransactionIfNeeded(connection, true, useBackup, logger, ex);
        throw ex;
      } finally {
        // Restores the connection's original auto-commit mode whether the drop commits or rolls
        // back.
        ColumnUtils.setAutoCommitIfDiffers(connection, originalState);
      }
      flags = FLAG_CREATE_BACKUP;
    } catch (Exception ex) {
      if (logger != null) {
        logger.log(2, LogCategory.SQL.withConnId(connection.getConnectionId()), "Unable to drop the backup table of '{0}'. Error: {1}", sourceTable.getFullName(), StringUtils3.getErrorMessage(ex));
      }
    }
  }

  public boolean hasFlag(int flag) {
    // Any shared bit counts: with flags 3, hasFlag(2) is true.
    return (flag & flags) > 0;
  }

  protected static SqlTable buildBackupTable(SqlTable table) {
    // The backup keeps the source's catalog and schema; only the name gets a fixed suffix.
    String name = table.getName() + "_cdata_backup_table_";
    return SqlTable.createBuilder(table.getCatalog(), table.getSchema(), name).build();
  }
}
