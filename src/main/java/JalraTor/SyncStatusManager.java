/*
 * Keeps the CDATA_SYNC_STATUS table at its newest layout and carries a status row over through
 * CDATA_SYNC_STATUS_BACKUP. A table's layout is found by reading its columns and trying the
 * handlers newest first. The first handler whose columns match is bound to that table. syncStatus
 * follows one of three paths. With no status table, it writes the backup's row into a
 * latest-layout status table. With a latest table, it merges in the backup's row. With an older
 * table, it renames the table to the backup name, reads the row from it, then writes that row into
 * a latest-layout status table. needsUpgrade reports the older-table case.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.SqlReplicateStatement;
import cdata.sql.SqlTable;

public class SyncStatusManager {

  private static String STATUS_TABLE_NAME = "CDATA_SYNC_STATUS";
  private static String BACKUP_TABLE_NAME = "CDATA_SYNC_STATUS_BACKUP";

  /**
   * Ordered newest first. latestHandler returns index 0 and findHandler takes the first match, so
   * a newer layout must go at the front.
   */
  private static TableHandler[] handlers = { 
    new ReplicateStatusTable4(), 
    new ReplicateStatusTable3(), 
    new ReplicateStatusTable2(), 
    new ReplicateStatusTable()
  };

  private ConnectionContext connection;
  private IDataAccess dataAccess;
  private SqlTable statusTable;
  private SqlTable backupTable;
  private ReplicateContext statusLog;

  public SyncStatusManager(ConnectionContext connection, IDataAccess dataAccess, ReplicateContext log) {
    this.connection = connection;
    this.statusLog = log;
    this.dataAccess = dataAccess;
    String catalog = this.connection.getCatalogName();
    String schema = this.connection.getSchemaName();
    this.statusTable = SqlTable.createBuilder(catalog, schema, SyncStatusManager.STATUS_TABLE_NAME).build();
    this.backupTable = SqlTable.createBuilder(catalog, schema, SyncStatusManager.BACKUP_TABLE_NAME).build();
  }

  public int syncStatus(SqlReplicateStatement stmt, String connectionString, String agentName) throws Exception {
    int updateCount = 0;
    // Null when the column lookup fails or when no handler recognises the columns, which is
    // treated as no status table.
    TableHandler activeHandler = this.findHandler(statusTable);
    if (activeHandler == null) {
      // no status table: restore the row from the backup table, if any
      TableHandler handler = findHandler(backupTable);
      if (handler != null) {
        StatusRow row = null;
        try {
          row = handler.queryStatus(stmt, connectionString, agentName);
        } catch (Exception ex) {
          throw new Exception("Unable to query the status table.", ex);
        }
        if (row != null) {
          try {
            // activeHandler is null on this path, so applyStatus opens a latest-layout handler on
            // the status table and inserts the row.
            updateCount = applyStatus(activeHandler, row, stmt, connectionString, agentName);
          } catch (Exception ex) {
            throw new Exception("Unable to update the 'CDATA_SYNC_STATUS' table.", ex);
          }
        }
      }
    } else if (activeHandler.isReady()) {
      // the status table is the latest version: sync the row from the backup table, if any
      TableHandler handler = findHandler(backupTable);
      if (handler != null) {
        StatusRow row = null;
        try {
          row = handler.queryStatus(stmt, connectionString, agentName);
        } catch (Exception ex) {
          throw new Exception("Unable to query the status table.", ex);
        }
        if (row != null) {
          try {
            // Here applyStatus queries the status table for the same statement, connection string
            // and agent. It calls release when a row exists and inserts otherwise.
            updateCount = applyStatus(activeHandler, row, stmt, connectionString, agentName);
          } catch (Exception ex) {
            throw new Exception("Unable to update the 'CDATA_SYNC_STATUS' table.", ex);
          }
        }
      }
    } else {
      TableHandler handler = findHandler(backupTable);
      if (handler != null) {
        // Any handler found on an existing backup table is closed and dropped before backupStatus
        // renames the older status table to the backup name.
        handler.close();
        handler = null;
      }
      // if it's an older table, create the backup and get the value(s)
      try {
        handler = backupStatus(activeHandler);
        // Cleared because the status table has just been renamed away, which sends applyStatus
        // down its path that opens a latest-layout handler.
        activeHandler = null;
      } catch (Exception ex) {
        throw new Exception("Failed to backup the old status row.", ex);
      }
      StatusRow row = null;
      try {
        row = handler.queryStatus(stmt, connectionString, agentName);
      } catch (Exception ex) {
        throw new Exception("Unable to query the status table.", ex);
      }
      if (row != null) {
        try {
          updateCount = applyStatus(activeHandler, row, stmt, connectionString, agentName);
        } catch (Exception ex) {
          throw new Exception("Unable to update the 'CDATA_SYNC_STATUS' table.", ex);
        }
      }
    }

    // Stays 0 when no row was found to carry over, and is 1 once a row has been applied.
    return updateCount;
  }

  public boolean needsUpgrade() {
    TableHandler handler = findHandler(statusTable);
    // A missing status table gives false, because findHandler returns null.
    return (handler != null && !handler.isReady());
  }

  static TableHandler latestHandler() {
    return handlers[0];
  }

  private TableHandler findHandler(SqlTable table) {
    ColumnInfo[] cols = null;
    try {
      // A null column pattern asks for all columns. Any exception is taken to mean the table is
      // absent.
      cols = this.dataAccess.getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
    } catch (Exception ex) {
      return null;
    }

    for (int i = 0; i < handlers.length; i++) {
      TableHandler handler = handlers[i];
      if (handler.matchesColumns(cols)) {
        return handler.forTable(connection, this.dataAccess, table, statusLog);
      }
    }
    return null;
  }

  private int applyStatus(TableHandler activeHandler, StatusRow row, SqlReplicateStatement stmt, String connectionString, String agentName)
      throws Exception {
    if (activeHandler == null) {
      // The handler is opened before the row is inserted into the status table.
      activeHandler = SyncStatusManager.latestHandler().forTable(connection, this.dataAccess, this.statusTable, this.statusLog);
      activeHandler.open();
      activeHandler.insertStatus(row);
    } else if (activeHandler.isReady()) {
      StatusRow existingRow = activeHandler.queryStatus(stmt, connectionString, agentName);
      if (existingRow != null) {
        activeHandler.release(row);
      } else {
        activeHandler.insertStatus(row);
      }
    } else {
      // Reached only when given an older-layout handler, which the three paths of syncStatus never
      // pass.
      throw new Exception("Internal error: The 'CDATA_SYNC_STATUS' table is not the latest version.");
    }
    // Returns 1 whenever it does not throw, whichever branch ran.
    return 1;
  }

  private TableHandler backupStatus(TableHandler activeHandler) throws Exception {
    if (activeHandler == null)
      throw new Exception("Internal error: The 'CDATA_SYNC_STATUS' table does not exist.");
    else if (activeHandler.isReady())
      throw new Exception("Internal error: The 'CDATA_SYNC_STATUS' table is already the latest version.");

    // The older handler is rebound to the renamed table, keeping the same layout, so the row can
    // still be read from it.
    TableSqlHelper.renameTable(dataAccess, statusTable, backupTable);
    return activeHandler.forTable(connection, dataAccess, backupTable, statusLog);
  }
}
