/*
 * Writes the rows of a source result set into a destination table over a JdbcDataAccess
 * connection, after bringing the table's schema in line with the source columns. writeResultSet is
 * the entry point: it prepares the destination column list inside a transaction, maps source
 * columns onto it and passes the rows to transferRows, which picks a row writer by mode and sends
 * a second pass for the rows that writer reports through getSeenKeys. Schema work runs from
 * prepareColumns into createTable, dropTable, alterTableSchema or mergeColumns, with each change
 * gated by a WriteOptions flag. WriteState carries this work between calls for one table and is
 * discarded after a write that isn't read-only.
 */
package JalraTor;

import cdata.sql.AddColumnAction;
import cdata.sql.AlterColumnAction;
import cdata.sql.ColumnInfo;
import cdata.sql.DropColumnAction;
import cdata.sql.IDataStatement;
import cdata.sql.ILogModule;
import cdata.sql.ILogger;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.ReNameColumnAction;
import cdata.sql.SQLQuery;
import cdata.sql.SqlAlterTableStatement;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlDropStatement;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An abstraction layer for transferring the data into Cache.
 */
class CacheTableWriter implements AlterHelper {
  /**
   * Transfer modes returned by getMode; createRowWriter maps each of 1 to 6 to its own row writer
   * when query flag 2 is set, and 0 is what overrideMode holds when no override is in force.
   * MODE_DELETE (4) is also passed as the log level for the schema and truncate messages below.
   */
  public static final int MODE_NONE = 0;
  public static final int MODE_INSERT = 1;
  public static final int MODE_UPDATE = 2;
  public static final int MODE_INSERT_ONLY = 3;
  public static final int MODE_DELETE = 4;
  public static final int MODE_MERGE = 5; //Update duplicate values
  public static final int MODE_INSERT_UPDATE = 6;


  public static final String TEMP_TABLE_NAME = "cdata_d_temp";
  protected JdbcDataAccess connection;
  protected ParseSettings options;
  protected ILogger logger;
  protected int transferMode;
  /**
   * Created on demand by writeResultSet and reset to null after a write that isn't read-only, so
   * the next table starts again with column preparation; transferRows and prepareColumns read and
   * fill it.
   */
  protected CacheTableWriter.WriteState state;
  /**
   * Mode used by getMode whenever overrideMode is 0; the shorter constructor sets it to 1
   * (MODE_INSERT).
   */
  private int defaultMode;

  /**
   * A non-zero value here wins over defaultMode until it is set back to 0.
   */
  private int overrideMode;

  /**
   * Both lists are filled on first use in compareDataTypes, and their order is the rank order
   * isGreaterRank compares by, smallest type first.
   */
  private List<Integer> numericTypes;
  private List<Integer> floatingTypes;

  /**
   * Delegates with a default mode of 1, so getMode yields MODE_INSERT until an override is set.
   */
  public CacheTableWriter(JdbcDataAccess connection, ILogger logger, int transferMode) {
    this(connection, logger, transferMode, 1);
  }

  public CacheTableWriter(JdbcDataAccess connection, ILogger logger, int transferMode, int defaultMode) {
    this.connection = connection;
    // The parse settings come from the connection's schema model once, at construction time.
    this.options = connection.getSchemaModel();
    this.logger = logger;
    this.transferMode = transferMode;
    this.defaultMode = defaultMode;
    // With no override, getMode falls back to defaultMode.
    this.overrideMode = 0;
    this.state = null;
  }

  public int getMode() {
    // Example: defaultMode 1 and overrideMode 5 give 5; calling setOverrideMode(0) brings the
    // result back to 1.
    return this.overrideMode == 0 ? this.defaultMode : this.overrideMode;
  }

  public void setOverrideMode(int mode) {
    this.overrideMode = mode;
  }

  /**
   * Per-table hooks with empty bodies in this class.
   */
  public void beforeTable(SqlTable table) {
  }

  public void afterTable(SqlTable table) {
  }

  /**
   * Column preparation runs only when no cached column list exists yet or query flag 1 asks for it
   * on every call; the key mapping is rebuilt on each call from the result set's metadata against
   * the cached list.
   */
  @Override
  public BatchResult writeResultSet(IResultSet rs, SqlTable table, WriteOptions config) throws Exception {
    if (this.state == null)
      this.state = new WriteState();

    // Returned unchanged when queryMode is 1 or less, so no rows are moved in that case.
    BatchResult mapping = new BatchResult();
    if (this.state.cachedColumns == null || config.hasQueryFlag(1)) {
      ColumnInfo[] srcColumns = rs.getMetadata();
      // With ignoreCase and sorted both set, the source column whose name equals config.separator
      // is left out before the destination is prepared. Example: columns A, SEP, B with separator
      // SEP become A, B. The new array is sized one shorter than the source.
      if (config.ignoreCase && config.sorted) {
        ColumnInfo[] newSrcColumns = new ColumnInfo[srcColumns.length - 1];
        int index = 0;
        for (int i = 0; i < srcColumns.length; i++) {
          if (!StringUtils3.textEquals(srcColumns[i].getColumnName(), config.separator)) {
            newSrcColumns[index++] = srcColumns[i];
          }
        }
        srcColumns = newSrcColumns;
      }
      // The connection's current auto-commit setting is saved so the finally block can restore it
      // whatever the transaction helpers changed.
      boolean autoCommit = this.connection.getAutoCommit();
      try {
        // Preparation and filtering share one transaction: it is committed after both succeed,
        // rolled back and rethrown on any failure, and in all cases the saved auto-commit setting
        // is put back.
        ColumnUtils.beginTransactionIfNeeded(this.connection, true, config.autoCommit, this.logger);
        ColumnInfo[] columns = this.prepareColumns(this.state, table, srcColumns, config);
        // config.columnNames is passed as the list of columns that filterColumns keeps untouched.
        this.state.cachedColumns = this.filterColumns(columns, config.columnNames, this.logger);
        ColumnUtils.commitTransactionIfNeeded(this.connection, true, config.autoCommit, this.logger);
      } catch (Exception e) {
        ColumnUtils.rollbackTransactionIfNeeded(connection, true, config.autoCommit, this.logger, e);
        throw e;
      } finally {
        ColumnUtils.setAutoCommitIfDiffers(this.connection, autoCommit);
      }
    }

    //find the key mapping between source tables and cache tables
    this.state.keyIndexes = this.connection.createColumnMapping(rs.getMetadata(), this.state.cachedColumns, config);
    // Rows are only transferred when queryMode is above 1; the mapping above is still computed
    // either way.
    if (config.queryMode > 1) {
      mapping = this.transferRows(rs, table, config);
    }
    // A completed write that isn't read-only drops any table backup, since the rows are now in
    // place, and clears the state; with readOnly set the state, including cachedColumns, survives
    // for the next call.
    if (!config.readOnly) {
      if (this.state.backup != null) {
        this.state.backup.dropBackup(table);
        this.state.backup = null;
      }

      this.state = null;
    }

    return mapping;
  }

  /**
   * The requested mode may be replaced by optimizeAction before the writer is built, and the
   * writer receives this object as its context.
   */
  protected BatchResult transferRows(IResultSet rs, SqlTable table, WriteOptions config) throws Exception {
    int mode = this.getMode();
    // Truncation needs mode other than 4, option flag 1, and a table that existed before this pass
    // and wasn't just created, as a new table has nothing to clear.
    if (4 != mode && config.hasOptionFlag(1) && this.state.tableExists && !this.state.tableCreated)
      this.truncateTable(this.state, table, config);
    try {
      // The mode is only optimized for query flag 2 at level 0; otherwise the mode from getMode is
      // used as is.
      if (config.hasQueryFlag(2) && config.level == 0)
        mode = this.optimizeAction(this.logger, table, this.state, mode, config);
      RowCacheTransfer writer = this.createRowWriter(config, mode);
      writer.setContext(this);
      BatchResult result = writer.buildResult(rs, table, this.state.cachedColumns, this.state.keyIndexes, config);
      // The values in this map are the rows given a second pass below; entries that aren't
      // Object[] are skipped.
      HashMap rows = writer.getSeenKeys();
      if (rows != null && rows.size() > 0) {
        // Timing starts only when the map has entries, and the completion message is logged even
        // if none of them turned out to be rows.
        Long startTime = System.currentTimeMillis();
        boolean b = false;
        List<ColumnInfo> updateColumns = new ArrayList<ColumnInfo>();

        // The columns of the second pass are the cached columns that each source column maps to,
        // skipping unmapped ones. Example: keyIndexes {2, -1, 0} give cachedColumns[2] then
        // cachedColumns[0].
        for (int n = 0; n < this.state.keyIndexes.length; n++) {
          if (this.state.keyIndexes[n] != -1)
            updateColumns.add(this.state.cachedColumns[this.state.keyIndexes[n]]);
        }
        ColumnInfo[] updateCol = new ColumnInfo[updateColumns.size()];
        for (int i = 0; i < updateColumns.size(); i++) {
          updateCol[i] = updateColumns.get(i);
        }
        // The rows are wrapped in an in-memory result set so the second writer can read them
        // through the same buildResult call as the first; the converter comes from the
        // connection's underlying data connection.
        ListResultSet updateSet = new ListResultSet(updateCol, ((ExtendedDataConnection) this.connection.dataConnection).getDefaultConverter());
        for (Object o : rows.values()) {
          if (o != null && o instanceof Object[]) {
            updateSet.addRow((Object[]) o);
            b = true;
          }
        }

        // b is true only if at least one row was added, so an empty set never reaches a second
        // writer.
        if (b) {
          if (this.logger != null) {
            this.logger.log(2, LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()), "Begin updating duplicate rows.");
          }

          ParseSettings ps = this.connection.getSchemaModel();
          RowCacheTransfer updateWriter = null;
          // Mode 5 (MODE_MERGE) is used when level isn't 3 and the excluded-column list contains
          // "UPDATE"; every other case uses mode 3 (MODE_INSERT_ONLY). The result of this pass
          // isn't merged into the returned result.
          if (config.level != 3 && StringUtils3.contains(ps.excludedColumns, "UPDATE")) {
            updateWriter = this.createRowWriter(config, 5);
          } else {
            updateWriter = this.createRowWriter(config, 3);
          }

          updateWriter.setContext(this);
          updateWriter.buildResult(updateSet, table, this.state.cachedColumns, this.state.keyIndexes, config);
        }
        Long endTime = System.currentTimeMillis();
        if (this.logger != null) {
          this.logger.log(2, LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()), "Completed updating Duplicate Rows. Elapsed time: {0}ms", new Object[]{endTime - startTime});
        }
      }
      // A failed commit is only logged; the rows' result is still returned.
      if (config.autoCommit) {
        try {
          this.connection.commitTransaction();
        } catch (Exception e) {
          if (this.logger != null) {
            this.logger.log(2, LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()), "Commit the cleanup actions is failed. Error:" + StringUtils3.errorMessage(e));
          }
        }
      }
      return result;
    } catch (Exception e) {
      if (this.state.backup != null) {
        this.state.backup.restoreFromBackup(table);
      }
      throw e;
    }
  }

  /**
   * Returns the destination columns the rows will be written to, creating, dropping, backing up,
   * altering or merging the table on the way depending on the mode, the history flags (locked,
   * secure, option flag 1) and the delimiter flags.
   */
  protected ColumnInfo[] prepareColumns(WriteState state, SqlTable table, ColumnInfo[] columns, WriteOptions config) throws Exception {
    ColumnInfo[] dstColumns;
    // A failed column lookup is treated the same as a table with no columns.
    try {
      dstColumns = this.connection.getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
    } catch (Exception e) {
      dstColumns = null;
    }

    // Every destination column must report the same schema as the first; a name found in two
    // schemas stops the write with an error asking for an explicit schema.
    if (dstColumns != null && dstColumns.length > 0) {
      String schemaName = dstColumns[0].getSchemaName();
      int count = dstColumns.length;

      for (int index = 0; index < count; ++index) {
        ColumnInfo srcColumn = dstColumns[index];
        if (!StringUtils3.textEquals(schemaName, srcColumn.getSchemaName())) {
          throw new RuntimeException("Multiple schemas '" + schemaName + "', '" + srcColumn.getSchemaName() + "' contain a table '" + table.getName() + "'. There is no schema specified, please write it in the replication SQL or set the connection property 'DestinationSchema'.");
        }
      }
    }
    // True when locked is set but neither secure nor option flag 1 is.
    boolean offHistoryWhenIncrementalMode = config.locked && !config.secure && (!config.hasOptionFlag(1));
    try {
      // Inside this block one of the four branches always returns or throws, so the code after it
      // runs only when locked is false. Example: locked, existing table with a sync column and
      // secure set returns the existing columns; the same table without sync columns throws.
      if (config.locked) {
        // A null array from a failed column lookup counts as empty, as does a zero-length one.
        boolean dstColumnsIsEmpty = dstColumns == null || dstColumns.length <= 0;
        boolean containsSyncColumns = !dstColumnsIsEmpty && this.hasSyncColumns(dstColumns);

        if (dstColumnsIsEmpty) {
          SqlTable newTable = this.createTable(table, ColumnUtils.mapColumnTypes(columns, this.connection), config);
          return this.connection.getColumns(newTable.getCatalog(), newTable.getSchema(), newTable.getName(), null);
        } else if (containsSyncColumns && !offHistoryWhenIncrementalMode) {
          return dstColumns;
        } else if (!containsSyncColumns && !offHistoryWhenIncrementalMode) {
          throw new Exception("This table has been previously replicated with History Mode off. Set DropExisting to true to start using history mode.");
        } else if (offHistoryWhenIncrementalMode) {
          //need recreate the table (drop first)
          this.dropTable(table);
          SqlTable newTable = this.createTable(table, ColumnUtils.mapColumnTypes(columns, this.connection), config);
          return this.connection.getColumns(newTable.getCatalog(), newTable.getSchema(), newTable.getName(), null);
        }
      }
    } catch (Exception ex) {
      throw ex;
    }

    // Recomputed because this point is reached only outside the locked branch.
    boolean tableNotExists = dstColumns == null || dstColumns.length <= 0;
    // As locked is false here, this depends on secure or option flag 1.
    boolean enableHistoryTable = config.locked || config.secure || config.hasOptionFlag(1);

    // An existing table that carries sync columns can't be written to while history is enabled.
    if (!tableNotExists && this.hasSyncColumns(dstColumns) && enableHistoryTable) {
      throw new Exception("This table has been previously replicated with History Mode on. Set DropExisting to true to use Incremental Replication.");
    }

    // Mode 4 records whether the table exists and hands the column work to mergeColumns, without
    // the create, drop or backup steps below.
    if (4 == this.getMode()) {
      state.tableExists = !tableNotExists;
      return this.mergeColumns(table, columns, dstColumns, config);
    } else {

      // Delimiter flag 1 on an existing table starts it over: with batchSize 0 the table is
      // dropped when DDL feature 4 is supported, otherwise it is backed up so transferRows can
      // restore it on failure. Either way the table is then treated as absent and created below.
      if (!tableNotExists && config.hasDelimiterFlag(1)) {
        if (config.batchSize == 0) {
          //force drop the table
          if (this.connection.supportsDdl(4)) {
            this.dropTable(table);
            tableNotExists = true;
          } else
            this.log(2, LogCategory.TABLE.withConnId(this.connection.getConnectionId()), "Skipped table dropping operation.");
        } else {
          // this.state and the state parameter are the same object when called from
          // writeResultSet.
          if (this.state.backup == null) {
            state.backup = new TableBackupCommand(this.connection, config.autoCommit, this.logger);
          }
          this.log(4, LogCategory.TABLE.withConnId(this.connection.getConnectionId()), "Backup the table '{0}'", new Object[]{table.getFullName()});
          state.backup.createBackup(table);
          tableNotExists = true;
        }
      }

      boolean tableStructureChanged = false;
      // An existing table is altered only when DDL feature 2 is supported; otherwise the existing
      // columns are used as they are.
      if (!tableNotExists) { //alter
        if (this.connection.supportsDdl(2)) {
          if (this.alterTableSchema(table, columns, dstColumns, config)) {
            tableStructureChanged = true;
          }
        } else {
          this.log(2, LogCategory.TABLE.withConnId(this.connection.getConnectionId()), "Skipped table schema alteration operation.");
        }
      } else { //create
        // A missing table is created only when DDL feature 1 is supported; tableCreated lets
        // transferRows skip truncation and optimizeAction choose insert-only.
        if (this.connection.supportsDdl(1)) {
          table = this.createTable(table, ColumnUtils.mapColumnTypes(columns, this.connection), config);
          tableStructureChanged = true;
          // tableNotExists is true on this path, so this sets it to false.
          tableNotExists = !tableNotExists;
          state.tableCreated = true;
        } else {
          this.log(2, LogCategory.TABLE.withConnId(this.connection.getConnectionId()), "Skipped table creation operation.");
        }
      }

      state.tableExists = !tableNotExists;

      // After any create or alter the columns are read back from the table so the returned list
      // matches what the table now holds.
      if (tableStructureChanged)
        dstColumns = this.connection.getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);

      // With no columns, the mapped source columns are used only when the provider can't create
      // tables and the source has columns; every other case is an error naming the table and
      // provider.
      if (dstColumns == null || dstColumns.length == 0) {
        if (!this.connection.supportsDdl(1) && columns != null && columns.length > 0) {
          dstColumns = ColumnUtils.mapColumnTypes(columns, this.connection);
        } else
          throw new Exception(StringUtils3.format("Unable to retrieve the column information of '{0}' table from '{1}' cache provider.", new String[]{table.getName(), this.connection.getDataAccessName()}));
      }

      return dstColumns;
    }
  }

  /**
   * With a non-zero batchSize the table is backed up before rows are deleted, so a failed transfer
   * can restore it; with batchSize 0 the delete happens without a backup. truncated is set only
   * after the delete succeeds and is read by optimizeAction.
   */
  protected void truncateTable(CacheTableWriter.WriteState state, SqlTable table, WriteOptions config) throws Exception {
    //truncate the table before loading
    if (config.batchSize != 0) {
      if (state.backup == null) {
        state.backup = new TableBackupRestorer(this.connection, config.autoCommit, this.logger);
      }
      this.log(CacheTableWriter.MODE_DELETE, LogCategory.TABLE.withConnId(this.connection.getConnectionId()), "Backup the table '{0}'", new Object[]{table.getFullName()});
      state.backup.createBackup(table);

      this.log(CacheTableWriter.MODE_DELETE, LogCategory.TABLE.withConnId(this.connection.getConnectionId()), "Truncate the table '{0}'.", new Object[]{table.getFullName()});
    }
    try {
      ColumnUtils.deleteFrom(this.connection, table);
      state.truncated = true;
    } catch (Exception e) {
      this.log(CacheTableWriter.MODE_DELETE, LogCategory.TABLE.withConnId(this.connection.getConnectionId()), "Unable to truncate the table '{0}'.", new Object[]{table.getFullName()});
      throw e;
    }
  }

  /**
   * Builds a CREATE TABLE with every column nullable, through the "Sqlite" builder, then parses
   * the text into a query for this connection. VARCHAR and CHAR sizes are multiplied by
   * config.fetchSize: a VARCHAR of 50 with fetchSize 4 becomes "200". With config.count 1 no
   * column is marked as key.
   */
  protected SqlTable createTable(SqlTable table, ColumnInfo[] columns, WriteOptions config) throws Exception {
    if (table != null && columns != null && columns.length >= 1) {
      SqlCollection colDefs = new SqlCollection();

      for (int sql = 0; sql < columns.length; ++sql) {
        SqlColumnDefinition query = TableSqlHelper.toColumnDefinition(columns[sql]);
        query.IsNullable = true;
        if (columns[sql].getDataType() == Types.VARCHAR || columns[sql].getDataType() == Types.CHAR) {
          query.ColumnSize = columns[sql].getColumnSize() * config.fetchSize + "";
        }
        if (config.count == 1) {
          query.IsKey = false;
        }
        colDefs.add(query);
      }

      SqlCreateTableStatement statement = new SqlCreateTableStatement(null);
      statement.setTable(table);
      statement.setColumnDefinition(colDefs);
      SqlBuilder builder = SqlBuilder.createBuilder("Sqlite");
      String sqlText = builder.build(statement);
      SQLQuery sqlQuery = new SQLQuery(SqlParser.Parse(sqlText), 1);
      logQuery(this.logger, MODE_DELETE, sqlQuery.getQuery(), null);
      IDataStatement stmt = null;
      IResultSet rs = null;

      try {
        stmt = this.connection.createStatement(sqlQuery);
        rs = this.connection.executeQuery(stmt, new QueryParameterCollection(), 0);
      } finally {
        if (rs != null) {
          try {
            rs.close();
          } catch (Exception ignored) {
            ;
          }
        }

        if (stmt != null) {
          try {
            stmt.close();
          } catch (Exception ignored) {
            ;
          }
        }

      }

      // The same table object is returned; prepareColumns reads its columns back from the
      // connection.
      return table;
    } else {
      // A null table, null columns or an empty column array end here.
      throw new Exception("Lack of table name or the column information for creating table.");
    }
  }

  /**
   * Issues a DROP for the table through the default builder, logs the query and closes what it
   * opened the same way as createTable.
   */
  protected void dropTable(SqlTable table) throws Exception {
    SqlDropStatement dropStatement = new SqlDropStatement(null);
    dropStatement.setTable(table);
    SqlBuilder dropBuilder = SqlBuilder.createBuilder();
    dropBuilder.setStatement(dropStatement);
    String sql = dropBuilder.build();
    SQLQuery query = new SQLQuery(SqlParser.Parse(sql), 1);
    logQuery(this.logger, MODE_DELETE, query.getQuery(), null);
    IDataStatement stmt = null;
    IResultSet rs = null;

    try {
      stmt = this.connection.createStatement(query);
      rs = this.connection.executeQuery(stmt, new QueryParameterCollection(), 0);
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception ignored) {
          ;
        }
      }

      if (stmt != null) {
        try {
          stmt.close();
        } catch (Exception ignored) {
          ;
        }
      }

    }
  }

  /**
   * Compares source columns with the existing table's and applies the permitted changes one
   * statement at a time, throwing on the first failure. Returns true when any column was added,
   * renamed or retyped or resized, which makes prepareColumns read the columns back; drops alone
   * leave it false. Null column arrays return false without changes.
   */
  protected boolean alterTableSchema(SqlTable table, ColumnInfo[] columns, ColumnInfo[] dstColumns, WriteOptions config) throws Exception {
    if (columns != null && dstColumns != null) {
      CacheTableWriter.ColumnMatchResult mr = this.matchColumns(columns, dstColumns, config);
      boolean result = false;
      // With trimValues set, all new columns go into one ADD statement and the messages name only
      // the first; otherwise each new column gets its own statement.
      if (this.connection.getSchemaModel().trimValues && mr.added.length > 0) {
        if (this.logger != null) {
          this.logger.log(5, LogCategory.CACHE.withConnId(this.connection.getConnectionId()), "Column [{0}] can't be found in the cache.", new Object[]{mr.added[0].getColumnAlias() == null ? mr.added[0].getColumnName() : mr.added[0].getColumnAlias()});
        }
        if (config.hasDelimiterFlag(2)) {//try to add columns
          try {
            this.addColumns(table, mr.added, config.fetchSize);
            if (this.logger != null) {
              this.logger.log(5, LogCategory.SCHEMA.withConnId(this.connection.getConnectionId()), "The column [{0}] has been added to the schema.", new Object[]{mr.added[0].getColumnAlias() == null ? mr.added[0].getColumnName() : mr.added[0].getColumnAlias()});
            }
            result = true;
          } catch (Exception e) {
            if (this.logger != null) {
              this.logger.log(1, LogCategory.SCHEMA.withConnId(this.connection.getConnectionId()), "Unable to add the column [{0}] to the schema. {1}", new Object[]{mr.added[0].getColumnAlias() == null ? mr.added[0].getColumnName() : mr.added[0].getColumnAlias(), StringUtils3.errorMessage(e)});
            }
            throw e;
          }
        } else {
          // Without delimiter flag 2 any source column missing from the table stops the write.
          throw ErrorFactory4.create("", "Unable to cache data. The table schema has been modified.", new Object[0]);
        }
      } else {
        ColumnInfo[] addedColumns = mr.added;
        int addedCount = addedColumns.length;

        for (int colInCache = 0; colInCache < addedCount; ++colInCache) {
          ColumnInfo column = addedColumns[colInCache];
          if (this.logger != null) {
            this.logger.log(5, LogCategory.CACHE.withConnId(this.connection.getConnectionId()), "Column [{0}] can't be found in the cache.", new Object[]{column.getColumnAlias() == null ? column.getColumnName() : column.getColumnAlias()});
          }

          if (config.hasDelimiterFlag(2)) {//try to add columns
            try {
              this.addColumns(table, new ColumnInfo[]{column}, config.fetchSize);
              if (this.logger != null) {
                this.logger.log(5, LogCategory.SCHEMA.withConnId(this.connection.getConnectionId()), "The column [{0}] has been added to the schema.", new Object[]{column.getColumnAlias() == null ? column.getColumnName() : column.getColumnAlias()});
              }

              result = true;
            } catch (Exception e) {
              if (this.logger != null) {
                this.logger.log(1, LogCategory.SCHEMA.withConnId(this.connection.getConnectionId()), "Unable to add the column [{0}] to the schema. {1}", new Object[]{column.getColumnAlias() == null ? column.getColumnName() : column.getColumnAlias(), StringUtils3.errorMessage(e)});
              }

              throw e;
            }
          } else {
            throw ErrorFactory4.create("", "Unable to cache data. The table schema has been modified.", new Object[0]);
          }
        }
      }

      ColumnChange[] changes = mr.changed;
      int changeCount = changes.length;

      // Each change is checked for a rename (flag 4, allowed by delimiter flag 8), then a type
      // change (flag 2, allowed by 32), then a size change (flag 1, allowed by 16). A skipped
      // rename or type change moves on to the next column, so its later checks don't run.
      for (int i = 0; i < changeCount; ++i) {
        ColumnChange change = changes[i];
        if (change.hasFlag(4)) {
          if (this.logger != null) {
            this.logger.log(5, LogCategory.CACHE.withConnId(this.connection.getConnectionId()), "Column name [{0}] does not match the name [{1}] found in the cache.", new Object[]{change.sourceColumn.getColumnAlias() == null ? change.sourceColumn.getColumnName() : change.sourceColumn.getColumnAlias(), change.cachedColumn.getColumnName()});
          }

          if (!config.hasDelimiterFlag(8)) {
            if (this.logger != null) {
              this.logger.log(2, LogCategory.SCHEMA.withConnId(this.connection.getConnectionId()), "Skip the rename operation for column [{0}].", new Object[]{change.cachedColumn.getColumnName()});
            }
            continue;
          }

          try {
            // The column is renamed from its name in the table to the source column's alias.
            this.renameColumn(table, change.cachedColumn, change.sourceColumn);
            if (this.logger != null) {
              this.logger.log(5, LogCategory.SCHEMA.withConnId(this.connection.getConnectionId()), "The column [{0}] has been modify from the schema.", new Object[]{change.sourceColumn.getColumnAlias() == null ? change.sourceColumn.getColumnName() : change.sourceColumn.getColumnAlias()});
            }

            result = true;
          } catch (Exception e) {
            if (this.logger != null) {
              this.logger.log(1, LogCategory.SCHEMA.withConnId(this.connection.getConnectionId()), "Unable to modify the column [{0}] from the schema. {1}", new Object[]{change.sourceColumn.getColumnAlias() == null ? change.sourceColumn.getColumnName() : change.sourceColumn.getColumnAlias(), StringUtils3.errorMessage(e)});
            }

            throw e;
          }
        }

        if (change.hasFlag(2)) {
          if (this.logger != null) {
            this.logger.log(5, LogCategory.CACHE.withConnId(this.connection.getConnectionId()), "Column [{0}] data type ({1}) mismatches to the data type found in the cache ({2}).", new Object[]{change.sourceColumn.getColumnAlias() == null ? change.sourceColumn.getColumnName() : change.sourceColumn.getColumnAlias(), change.sourceColumn.getDataType(), change.cachedColumn.getDataType()});
          }

          if (!config.hasDelimiterFlag(32)) {
            if (this.logger != null) {
              this.logger.log(2, LogCategory.SCHEMA.withConnId(this.connection.getConnectionId()), "Skip the data type alteration for column [{0}].", new Object[]{change.cachedColumn.getColumnName()});
            }
            continue;
          }

          try {
            this.alterColumnType(table, change.cachedColumn, change.sourceColumn, config.fetchSize);
            if (this.logger != null) {
              this.logger.log(5, LogCategory.SCHEMA.withConnId(this.connection.getConnectionId()), "The column [{0}] data type has been modified from the schema.", new Object[]{change.sourceColumn.getColumnAlias() == null ? change.sourceColumn.getColumnName() : change.sourceColumn.getColumnAlias()});
            }

            result = true;
          } catch (Exception e) {
            if (this.logger != null) {
              this.logger.log(1, LogCategory.SCHEMA.withConnId(this.connection.getConnectionId()), "Unable to modify the column [{0}] data type from the schema. {1}", new Object[]{change.sourceColumn.getColumnAlias() == null ? change.sourceColumn.getColumnName() : change.sourceColumn.getColumnAlias(), StringUtils3.errorMessage(e)});
            }

            throw e;
          }
          // alterColumnType also applies the new size, so the size check is skipped after a type
          // change.
          continue;
        }

        if (change.hasFlag(1)) {
          if (this.logger != null) {
            this.logger.log(2, LogCategory.CACHE.withConnId(this.connection.getConnectionId()), "Column [{0}] size ({1}) mismatches the column size found in the cache ({2}).", new Object[]{change.sourceColumn.getColumnAlias() == null ? change.sourceColumn.getColumnName() : change.sourceColumn.getColumnAlias(), change.sourceColumn.getColumnSize(), change.cachedColumn.getColumnSize()});
          }

          if (config.hasDelimiterFlag(16)) {
            try {
              this.alterColumnType(table, change.cachedColumn, change.sourceColumn, config.fetchSize);
              if (this.logger != null) {
                this.logger.log(5, LogCategory.SCHEMA.withConnId(this.connection.getConnectionId()), "The column [{0}] size has been modify from the schema.", new Object[]{change.sourceColumn.getColumnAlias() == null ? change.sourceColumn.getColumnName() : change.sourceColumn.getColumnAlias()});
              }

              result = true;
            } catch (Exception e) {
              if (this.logger != null) {
                this.logger.log(1, LogCategory.SCHEMA.withConnId(this.connection.getConnectionId()), "Unable to modify the column [{0}] size from the schema. {1}", new Object[]{change.sourceColumn.getColumnAlias() == null ? change.sourceColumn.getColumnName() : change.sourceColumn.getColumnAlias(), StringUtils3.errorMessage(e)});
              }

              throw e;
            }
          } else if (this.logger != null) {
            this.logger.log(2, LogCategory.SCHEMA.withConnId(this.connection.getConnectionId()), "Skip the column size alteration for column [{0}].", new Object[]{change.cachedColumn.getColumnName()});
          }
        }
      }

      // Columns in the table that no source column matched are dropped only with delimiter flag 4;
      // a drop doesn't set the result.
      ColumnInfo[] droppedColumns = mr.dropped;
      int droppedCount = droppedColumns.length;

      for (int index = 0; index < droppedCount; ++index) {
        ColumnInfo column = droppedColumns[index];
        if (this.logger != null) {
          this.logger.log(5, LogCategory.SCHEMA.withConnId(this.connection.getConnectionId()), "Column [{0}] in the cache can't be found from the schema.", new Object[]{column.getColumnName()});
        }

        if (config.hasDelimiterFlag(4)) {
          try {
            this.dropColumn(table, column);
            if (this.logger != null) {
              this.logger.log(5, LogCategory.SCHEMA.withConnId(this.connection.getConnectionId()), "The column [{0}] has been drop from the schema.", new Object[]{column.getColumnAlias() == null ? column.getColumnName() : column.getColumnAlias()});
            }
          } catch (Exception e) {
            if (this.logger != null) {
              this.logger.log(1, LogCategory.SCHEMA.withConnId(this.connection.getConnectionId()), "Unable to drop the column [{0}] from the schema. {1}", new Object[]{column.getColumnAlias() == null ? column.getColumnName() : column.getColumnAlias(), StringUtils3.errorMessage(e)});
            }

            throw e;
          }
        } else if (this.logger != null) {
          this.logger.log(2, LogCategory.SCHEMA.withConnId(this.connection.getConnectionId()), "Skip the drop column operation for column [{0}].", new Object[]{column.getColumnAlias() == null ? column.getColumnName() : column.getColumnAlias()});
        }
      }

      return result;
    } else {
      return false;
    }
  }

  /**
   * Adds every given column in one ALTER TABLE ADD statement, each nullable. VARCHAR and CHAR
   * sizes are multiplied by fetchSize, so 10 with fetchSize 3 becomes "30", while an unbounded
   * size of -1 becomes Integer.MAX_VALUE.
   */
  protected void addColumns(SqlTable table, ColumnInfo[] columns, int fetchSize) throws Exception {
    if (table != null && columns != null && columns.length != 0) {
      SqlCollection colDefs = new SqlCollection();
      ColumnInfo[] columnArray = columns;
      int count = columns.length;

      for (int index = 0; index < count; ++index) {
        ColumnInfo col = columnArray[index];
        SqlColumnDefinition colDef = TableSqlHelper.toColumnDefinition(col);
        colDef.IsNullable = true;
        if (col.getDataType() == Types.VARCHAR || col.getDataType() == Types.CHAR) {
          if (col.getColumnSize() == -1) {
            colDef.ColumnSize = Integer.MAX_VALUE + "";
          } else {
            colDef.ColumnSize = col.getColumnSize() * fetchSize + "";
          }
        }

        colDefs.add(colDef);
      }

      AddColumnAction addAction = new AddColumnAction(colDefs, false, false);
      SqlAlterTableStatement stmt = new SqlAlterTableStatement(false, addAction);
      stmt.setTable(table);
      SqlBuilder builder = SqlBuilder.createBuilder("Sqlite");
      String sqlText = builder.build(stmt);
      SQLQuery query = new SQLQuery(SqlParser.Parse(sqlText), 1);
      logQuery(this.logger, MODE_DELETE, query.getQuery(), null);
      IDataStatement dataStatement = null;
      IResultSet rs = null;

      try {
        dataStatement = this.connection.createStatement(query);
        rs = this.connection.executeQuery(dataStatement, new QueryParameterCollection(), 0);
      } finally {
        if (rs != null) {
          try {
            rs.close();
          } catch (Exception ignored) {
            ;
          }
        }

        if (dataStatement != null) {
          try {
            dataStatement.close();
          } catch (Exception ignored) {
            ;
          }
        }

      }

    } else {
      throw new Exception("Lack of table name or the column information for adding column.");
    }
  }

  /**
   * Redefines a column from the new column's definition while keeping the column's current name.
   * For DECIMAL a larger current precision or scale is kept: current (20, 4) against new (18, 6)
   * sets ColumnSize to 20 and leaves Scale as built, since 4 is not greater than 6.
   */
  protected void alterColumnType(SqlTable table, ColumnInfo columnInCache, ColumnInfo columnNew, int fetchSize) throws Exception {
    if (table != null && columnInCache != null && columnNew != null) {
      SqlCollection colDefs = new SqlCollection();
      SqlColumnDefinition colDef = TableSqlHelper.toColumnDefinition(columnNew);
      colDef.ColumnName = columnInCache.getColumnName();
      if (columnNew.getDataType() == Types.VARCHAR || columnNew.getDataType() == Types.CHAR) {
        colDef.ColumnSize = columnNew.getColumnSize() * fetchSize + "";
      } else if (columnNew.getDataType() == Types.DECIMAL) {
        if (columnInCache.getPrecision() > columnNew.getPrecision()) {
          colDef.ColumnSize = columnInCache.getPrecision() + "";
        }

        if (columnInCache.getScale() > columnNew.getScale()) {
          colDef.Scale = columnInCache.getScale() + "";
        }
      }

      colDefs.add(colDef);
      AlterColumnAction alterAction = new AlterColumnAction(colDefs);
      SqlAlterTableStatement stmt = new SqlAlterTableStatement(null);
      stmt.setTable(table);
      stmt.setAlterTableAction(alterAction);
      SqlBuilder builder = SqlBuilder.createBuilder();
      builder.setStatement(stmt);
      String query = builder.build();
      SQLQuery sqlQuery = new SQLQuery(SqlParser.Parse(query), 1);
      logQuery(this.logger, MODE_DELETE, sqlQuery.getQuery(), null);
      IDataStatement dataStatement = null;
      IResultSet rs = null;

      try {
        dataStatement = this.connection.createStatement(sqlQuery);
        rs = this.connection.executeQuery(dataStatement, new QueryParameterCollection(), 0);
      } finally {
        if (rs != null) {
          try {
            rs.close();
          } catch (Exception ignored) {
            ;
          }
        }

        if (dataStatement != null) {
          try {
            dataStatement.close();
          } catch (Exception ignored) {
            ;
          }
        }

      }

    } else {
      throw new Exception("Lack of the table name or the column information for changing column data type or column size or scale.");
    }
  }

  /**
   * Renames the column from its current name to columnNew's alias with an ALTER TABLE rename
   * action.
   */
  protected void renameColumn(SqlTable table, ColumnInfo columnInCache, ColumnInfo columnNew) throws Exception {
    if (table != null && columnInCache != null && columnNew != null) {
      SqlGeneralColumn oldColName = new SqlGeneralColumn(columnInCache.getColumnName());
      SqlGeneralColumn newColName = new SqlGeneralColumn(columnNew.getColumnAlias());
      ReNameColumnAction renameAction = new ReNameColumnAction(oldColName, newColName);
      SqlAlterTableStatement stmt = new SqlAlterTableStatement(null);
      stmt.setTable(table);
      stmt.setAlterTableAction(renameAction);
      SqlBuilder builder = SqlBuilder.createBuilder();
      builder.setStatement(stmt);
      String query = builder.build();
      SQLQuery sqlQuery = new SQLQuery(SqlParser.Parse(query), 1);
      IDataStatement dataStatement = null;
      IResultSet rs = null;

      try {
        dataStatement = this.connection.createStatement(sqlQuery);
        rs = this.connection.executeQuery(dataStatement, new QueryParameterCollection(), 0);
      } finally {
        if (rs != null) {
          try {
            rs.close();
          } catch (Exception ignored) {
            ;
          }
        }

        if (dataStatement != null) {
          try {
            dataStatement.close();
          } catch (Exception ignored) {
            ;
          }
        }

      }

    } else {
      throw new Exception("Lack of the table name or the column information for changing column name.");
    }
  }

  /**
   * The column name is read before the table check, and an empty name is rejected. The definition
   * is added to the collection before its name is set; both refer to the same object.
   */
  protected void dropColumn(SqlTable table, ColumnInfo columnInCache) throws Exception {
    String colName = columnInCache.getColumnName();
    if (table != null && !StringUtils3.isEmpty(colName)) {
      SqlColumnDefinition col = new SqlColumnDefinition();
      SqlCollection colCol = new SqlCollection();
      colCol.add(col);
      col.ColumnName = colName;
      DropColumnAction dropColumnAction = new DropColumnAction(colCol, false);
      SqlAlterTableStatement stmt = new SqlAlterTableStatement(false, dropColumnAction);
      stmt.setTable(table);
      SqlBuilder builder = SqlBuilder.createBuilder("Sqlite");
      String query = builder.build(stmt);
      SQLQuery sqlQuery = new SQLQuery(SqlParser.Parse(query), 1);
      logQuery(this.logger, MODE_DELETE, sqlQuery.getQuery(), null);
      IDataStatement dataStatement = null;
      IResultSet rs = null;

      try {
        dataStatement = this.connection.createStatement(sqlQuery);
        rs = this.connection.executeQuery(dataStatement, new QueryParameterCollection(), 0);
      } finally {
        if (rs != null) {
          try {
            rs.close();
          } catch (Exception ignored) {
            ;
          }
        }

        if (dataStatement != null) {
          try {
            dataStatement.close();
          } catch (Exception ignored) {
            ;
          }
        }

      }

    } else {
      throw new Exception("Lack of the table name or the column name for dropping column.");
    }
  }

  /**
   * Returns flag 2 when the first argument's type outranks the second's within the same family, or
   * when the first is VARCHAR, CHAR or CLOB and the types differ; other differing pairs give 0.
   * Example: first BIGINT (rank 3), second INTEGER (rank 2) gives 2; the reverse gives 0; INTEGER
   * against DOUBLE gives 0.
   */
  protected int compareDataTypes(ColumnInfo columnInCache, ColumnInfo columnNew) {
    int changedFlag = 0;
    int typeInCache = columnInCache.getDataType();
    int typeNew = columnNew.getDataType();
    if (this.numericTypes == null) {
      this.numericTypes = new ArrayList();
      this.numericTypes.add(Types.TINYINT);
      this.numericTypes.add(Types.SMALLINT);
      this.numericTypes.add(Types.INTEGER);
      this.numericTypes.add(Types.BIGINT);
      this.numericTypes.add(Types.DECIMAL);
    }

    if (this.floatingTypes == null) {
      this.floatingTypes = new ArrayList();
      this.floatingTypes.add(Types.FLOAT);
      this.floatingTypes.add(Types.DOUBLE);
    }

    if (typeInCache != typeNew) {
      //two numeric
      if (this.numericTypes.contains(typeInCache) && this.numericTypes.contains(typeNew)) {
        if (this.isGreaterRank(typeInCache, typeNew, this.numericTypes)) {
          changedFlag |= 2;
        }
      } else if (this.floatingTypes.contains(typeInCache) && this.floatingTypes.contains(typeNew)) {
        if (this.isGreaterRank(typeInCache, typeNew, this.floatingTypes)) {
          changedFlag |= 2;
        }
      } else if (typeInCache == Types.VARCHAR || typeInCache == Types.CHAR || typeInCache == Types.CLOB) {
        changedFlag |= 2;
      }
    }

    return changedFlag;
  }

  /**
   * Returns flag 1 when both columns share a type and the first needs more room than the second
   * offers, unless the type info says the destination can take a maximum size. Example for
   * VARCHAR: first size 100, second 200 with fetchSize 4 compares 100 against 200 / 4 = 50 and
   * flags it. A first size of -1 is never flagged.
   */
  protected int getSizeMismatch(ColumnInfo columnInCache, ColumnInfo columnNew, int fetchSize, TypeInfo2 cachedTypeInfo) {
    byte mismatch = 0;
    int typeInCache = columnInCache.getDataType();
    if (typeInCache == columnNew.getDataType()) {
      switch (typeInCache) {
      case 1:
      case 12:
        if (columnInCache.getColumnSize() != -1) {
          if (columnInCache.getColumnSize() > columnNew.getColumnSize() / fetchSize) {
            if (cachedTypeInfo != null && cachedTypeInfo.supportsMax) {
            } else
              mismatch |= 1;
          }
        }
        break;
      // DECIMAL compares precision and scale; FLOAT and DOUBLE compare precision; TIME and
      // TIMESTAMP compare scale. useMaxSize suppresses each of these.
      case 3:
        if (columnInCache.getPrecision() > columnNew.getPrecision() || columnInCache.getScale() > columnNew.getScale()) {
          if (cachedTypeInfo != null && cachedTypeInfo.useMaxSize) {
          } else
            mismatch |= 1;
        }
        break;
      case 6:
      case 8:
        if (columnInCache.getPrecision() > columnNew.getPrecision()) {
          if (cachedTypeInfo != null && cachedTypeInfo.useMaxSize) {
          } else
            mismatch |= 1;
        }
        break;
      case 92:
      case 93:
        if (columnInCache.getScale() > columnNew.getScale()) {
          if (cachedTypeInfo != null && cachedTypeInfo.useMaxSize) {
          } else
            mismatch |= 1;
        }
      }
    }

    return mismatch;
  }

  /**
   * Builds a ColumnChange whose flags combine a rename (4), a type change (2) and a size change
   * (1). Flag 4 is set when the first argument's alias differs from the second's name but its name
   * matches it: first name "Amount" alias "Total" against second name "Amount" gives 4. Name
   * matching follows config.usePaging.
   */
  protected ColumnChange compareColumns(ColumnInfo columnInCache, ColumnInfo columnNew, WriteOptions config) {
    int changedFlag = 0;

    // compare name
    String columnInCacheName = columnInCache.getColumnName();
    String columnInCacheAlias = columnInCache.getColumnAlias();
    String columnNewName = columnNew.getColumnName();

    if (!ColumnUtils.sameString(columnInCacheAlias, columnNewName, config.usePaging)) {
      if (ColumnUtils.sameString(columnInCacheName, columnNewName, config.usePaging)) {
        changedFlag |= 4;
      }
    }

    TypeInfo2 info = null;

    // compare data type
    String typeName = null;
    try {
      // A TIMESTAMP not marked as local date-time is looked up as "TIMESTAMP_TZ"; otherwise the
      // type from RealDbExtendDataType is used when present, else the column's own data type.
      if (columnNew.getDataType() == Types.TIMESTAMP && !StringUtils3.toBoolean(columnNew.getExtraInfo("IsLocalDateTime"), false)) {
        typeName = "TIMESTAMP_TZ";
      } else {
        int extendedType = -1;
        extendedType = StringUtils3.toInt(columnNew.getExtraInfo("RealDbExtendDataType"), -1);
        if (extendedType == -1) {
          typeName = JdbcDataAccess.getTypeName(columnNew.getDataType());
        } else {
          typeName = JdbcDataAccess.getTypeName(extendedType);
        }
      }
    } catch (ConnectorException e) {
      // If reading the extra info threw a ConnectorException, the lookup is repeated without the
      // timestamp case, and a second failure just leaves the extended type at -1.
      int extendDatabaseDataType = -1;
      try {
        extendDatabaseDataType = StringUtils3.toInt(columnNew.getExtraInfo("RealDbExtendDataType"), -1);
      } catch (Exception ignored) {
        ;
      }

      if (extendDatabaseDataType == -1) {
        typeName = JdbcDataAccess.getTypeName(columnNew.getDataType());
      } else {
        typeName = JdbcDataAccess.getTypeName(extendDatabaseDataType);
      }
    }

    try {
      boolean unsigned = StringUtils3.toBoolean(columnNew.getExtraInfo("IsUnsigned"), false);

      // Finds the destination type for the second argument from its size, precision, scale and
      // sign.
      info = this.connection.findDataType(typeName, columnNew.getColumnSize(), columnNew.getPrecision(), columnNew.getScale(), unsigned);
      // When the first argument is DECIMAL and the destination type isn't, it is swapped for a
      // substitute: precision 0 or less gives VARCHAR of 129; precision over the maximum (default
      // 38) gives VARCHAR of precision + 2, so 40 gives 42; precision below scale gives FLOAT
      // under 7, DOUBLE under 15, else VARCHAR of scale + 2.
      if (columnInCache.getDataType() == Types.DECIMAL && info.dataType != Types.DECIMAL) {
        StringUtils3.toInt(info.defaultPrecision, 38);
        int maxPrecision = StringUtils3.toInt(info.precision, 38);
        String dbType = null;
        int dbTypeSize = -1;
        if (columnInCache.getPrecision() <= 0) {
          dbType = "VARCHAR";
          dbTypeSize = 129;
        } else if (columnInCache.getPrecision() >= columnInCache.getScale()) {
          if (columnInCache.getPrecision() > maxPrecision) {//exceed the max length of the destination database
            dbType = "VARCHAR";
            dbTypeSize = Math.abs(columnInCache.getPrecision()) + 2;
          }
        } else if (columnInCache.getPrecision() < columnInCache.getScale()) {
          if (columnInCache.getPrecision() < 7) {
            dbType = "FLOAT";
          } else if (columnInCache.getPrecision() < 15) {
            dbType = "DOUBLE";
          } else {
            dbType = "VARCHAR";
            dbTypeSize = Math.abs(columnInCache.getScale()) + 2;
          }
        }

        if (dbType != null) {
          info = this.connection.findDataType(dbType, dbTypeSize, columnInCache.getPrecision(), columnInCache.getScale(), unsigned);
          //change the datatype.
          ColumnInfo convertedColumn = new ColumnInfo(columnInCache.getOrdinal(), columnInCache.getTableName(), columnInCache.getTableAlias(), columnInCache.getColumnName(), columnInCache.getColumnAlias(), info.dataType, dbTypeSize);
          columnInCache = convertedColumn;
        }
      }
    } catch (Exception ignored) {
      ;
    }

    int sizeMismatch = 0;
    int typeMismatch = 0;
    // Type info with flags equal to 2 skips the type and size checks, leaving only the name flag.
    if (info == null || info.flags != 2) {
      typeMismatch = this.compareDataTypes(columnInCache, columnNew);
      sizeMismatch = this.getSizeMismatch(columnInCache, columnNew, config.fetchSize, info);
    }
    // Example: a rename (4) plus a type change (2) gives 6, and mergeColumns and alterTableSchema
    // then act on both bits.
    changedFlag = changedFlag | typeMismatch | sizeMismatch;
    // matchColumns passes the source column first, so columnNew is the cached one.
    return new ColumnChange(columnNew, columnInCache, changedFlag);
  }

  /**
   * Does nothing when no logger was given.
   */
  protected void log(int level, ILogModule category, String message, Object... args) {
    if (this.logger != null) {
      this.logger.log(level, category, message, args);
    }

  }

  /**
   * Renders parameters as name='value' pairs joined by commas; unnamed ones are called p plus
   * their position, and a null value prints as 'NULL'. Example: named x with 5, then an unnamed
   * null, gives x='5',p2='NULL'; the position counts named parameters too.
   */
  protected static String formatParameters(QueryParameterCollection parameters) {
    StringBuffer buffer = new StringBuffer();
    if (parameters != null)  {
      int parameterNumber = 1;

      for(QueryParameter parameter : parameters) {
        if (buffer.length() > 0) {
          buffer.append(",");
        }

        String prefix = parameter.getName() == null ? "p" + parameterNumber : parameter.getName();
        String value = parameter.getValueAsString();
        if (value == null) {
          value = "NULL";
        }
        buffer.append(prefix).append("=").append("'").append(value).append("'");
        ++parameterNumber;
      }
    }

    return buffer.toString();
  }

  /**
   * The "Args" part is appended only when the formatted parameters aren't empty; the callers in
   * this class pass null, so their messages hold just the query text.
   */
  protected void logQuery(ILogger logger, int level, SqlParser query, QueryParameterCollection parameters) {
    if (logger != null && query != null) {
      StringBuffer message = new StringBuffer();
      message.append(MessageFormatter.format("Executing cache query: [{0}]", new Object[]{query.getOriginal()}));
      String formattedParameters = formatParameters(parameters);
      if (!StringUtils3.isEmpty(formattedParameters)) {
        message.append(" ").append(MessageFormatter.format("Args: [{0}].", new Object[]{formattedParameters}));
      }
      logger.log(level, LogCategory.CACHE.withConnId(this.connection.getConnectionId()), message.toString());
    }
  }

  /**
   * Try to pick the fastest action for the current replication progress
   */
  private int optimizeAction(ILogger logger, SqlTable table, CacheTableWriter.WriteState state, int transferAction, WriteOptions config) {
    // Locked writes use mode 3 when pooled and mode 1 otherwise, whatever was requested. Otherwise
    // only modes 1 and 2 change: a table created or truncated in this pass without
    // checkDuplicateKeys becomes 3, a table with no key column (unless lineNumber is 1) becomes 3,
    // and ignoreCase turns the rest into 6.
    if (config.locked) {
      if (config.pooled)
        return MODE_INSERT_ONLY;
      else
        return MODE_INSERT;
    } else {
      if (transferAction == MODE_INSERT || transferAction == MODE_UPDATE) {
        if (state.tableCreated || state.truncated) {
          if (!config.checkDuplicateKeys) { //if we don't have to aware of the duplicate keys, and the table has been truncated.
            return MODE_INSERT_ONLY;
          }
        }

        //check the key
        boolean hasKey = false;
        // The cached columns are scanned for a key, stopping at the first one.
        ColumnInfo[] cachedColumns = state.cachedColumns;
        int count = cachedColumns.length;

        for (int index = 0; index < count; ++index) {
          ColumnInfo col = cachedColumns[index];
          if (col.getIsKey()) {
            hasKey = true;
            break;
          }
        }

        if (!hasKey && config.lineNumber != 1) {
          if (logger != null) {
            logger.log(5, LogCategory.OPTIMIZE.withConnId(this.connection.getConnectionId()), "Optimize the action to Insert Only since there\'s no primary key found in the table \'{0}\'", new Object[]{table.getFullName('[', ']')});
          }

          return MODE_INSERT_ONLY;
        } else {
          if (config.ignoreCase) {
            return MODE_INSERT_UPDATE;
          }
          return transferAction;
        }
      } else {
        return transferAction;
      }
    }
  }

  /**
   * Looks up each source column in the table by alias first, then by name. Matched table columns
   * are removed from the dropped set, so what remains there is every table column with no source
   * match; a source column with no match is recorded as added, and a match is recorded as changed
   * only when compareColumns set flags.
   */
  private ColumnMatchResult matchColumns(ColumnInfo[] columnsToCache, ColumnInfo[] columnsInCache, WriteOptions config) throws Exception {
    List added = new ArrayList();
    List changed = new ArrayList();
    CachedColumns dropped = new CachedColumns(columnsInCache);
    ColumnInfo[] result = columnsToCache;
    int resultSize = columnsToCache.length;

    for (int resultIndex = 0; resultIndex < resultSize; ++resultIndex) {
      ColumnInfo column = result[resultIndex];
      int index = ColumnUtils.indexOfColumn(columnsInCache, column.getColumnAlias(), config.usePaging);
      if (index == -1) {
        index = ColumnUtils.indexOfColumn(columnsInCache, column.getColumnName(), config.usePaging);
      }

      if (index > -1) {
        ColumnInfo columnInCache = columnsInCache[index];
        // Arguments are passed as (source, cached), the order the type and size checks inside
        // compareColumns compare in; the ColumnChange it returns holds each column in its own role.
        ColumnChange changedColumn = this.compareColumns(column, columnInCache, config);
        dropped.remove(columnInCache);
        if (changedColumn.flags > 0) {
          changed.add(changedColumn);
        }
      } else {
        added.add(column);
      }
    }

    ColumnMatchResult matchResult = new ColumnMatchResult();
    matchResult.added = (ColumnInfo[]) added.toArray(new ColumnInfo[added.size()]);
    matchResult.changed = (ColumnChange[]) changed.toArray(new ColumnChange[changed.size()]);
    matchResult.dropped = dropped.toArray();
    return matchResult;
  }

  /**
   * Query flag 2 selects a writer by mode and rejects any mode outside 1 to 6; query flag 4
   * ignores the mode and picks by config.locked; with neither flag the transfer can't start.
   */
  private RowCacheTransfer createRowWriter(WriteOptions config, int transferAction) throws Exception {
    if (config.hasQueryFlag(2)) {
      switch (transferAction) {
      case MODE_INSERT:
        return new TempTableTransfer(this.connection, this.logger, this.transferMode);
      case MODE_UPDATE:
        return new UpsertExecutor.RowWriter(this.connection, this.logger, this.transferMode);
      case MODE_INSERT_ONLY:
        return new BulkCopyInsert(this.connection, this.logger, this.transferMode);
      case MODE_DELETE:
        return new TempTableInserter(this.connection, this.logger, this.transferMode);
      case MODE_MERGE:
        return new DuplicateRowUpdater(this.connection, this.logger, this.transferMode);
      case MODE_INSERT_UPDATE:
        return new CdcDestinationWriter(this.connection, this.logger, this.transferMode);
      default:
        throw new Exception("Unable the transfer rows because the \'Bulk Write Mode\' is not supported.");
      }
    } else if (config.hasQueryFlag(4)) {
      return (config.locked ? new TempTableTransfer(this.connection, this.logger, this.transferMode) : new RowDeleter(this.connection, this.logger, this.transferMode));
    } else {
      throw new Exception("Unable the transfer rows because the \'Bulk Transfer Action\' is not supported.");
    }
  }

  /**
   * Mode 4 path: returns the column list to write to, with the permitted changes applied to an
   * in-memory copy of the table's columns under the same flag gates as alterTableSchema, then
   * applies them to the table too when DDL feature 2 is supported. A missing table, or query flag
   * 1 together with delimiter flag 1, returns the mapped source columns instead.
   */
  private ColumnInfo[] mergeColumns(SqlTable table, ColumnInfo[] columnsToCache, ColumnInfo[] columnsInCache, WriteOptions config) throws Exception {
    if (columnsInCache != null && columnsInCache.length != 0) {
      if (config.hasQueryFlag(1) && config.hasDelimiterFlag(1)) {
        return ColumnUtils.mapColumnTypes(columnsToCache, this.connection);
      } else {
        CacheTableWriter.ColumnMatchResult mr = this.matchColumns(columnsToCache, columnsInCache, config);
        CachedColumns newColumns = new CachedColumns(columnsInCache);

        int index;
        for (int i = 0; i < mr.added.length; ++i) {
          // The flag is checked per added column, so the error fires only when at least one column
          // is new.
          if (!config.hasDelimiterFlag(2)) {
            throw ErrorFactory4.create("", "Unable to cache data. The table schema has been modified.", new Object[0]);
          }

          newColumns.add(mr.added[i]);
        }

        for (int i = 0; i < mr.changed.length; ++i) {
          ColumnChange change = mr.changed[i];
          if (change.hasFlag(4)) {
            // A skipped rename also skips any type or size change for that column, as in
            // alterTableSchema.
            if (!config.hasDelimiterFlag(8)) {
              continue;
            }

            ColumnInfo cached = change.cachedColumn;
            index = newColumns.indexOfName(cached.getColumnName());
            if (index > -1) {
              // This rebuilds the column under the new name that the rename applies to the table.
              newColumns.set(index, ColumnInfo.createFrom(cached, cached.getOrdinal(), cached.getCatalogName(), cached.getSchemaName(), cached.getTableName(), cached.getTableAlias(), change.sourceColumn.getColumnAlias(), cached.getColumnAlias(), cached.getDataType(), cached.getBinaryDataType(), cached.getColumnSize(), cached.getPrecision(), cached.getScale(), cached.getIsDbGenerated(), cached.getIsOwnedByDB(), cached.getIsHidden(), cached.getIsNullable(), cached.getIsReadonly(), cached.getIsKey(), cached.getIsAutoIncrement(), cached.getDescription(), cached.getReference()));
            }
          }

          // VARCHAR and CHAR sizes are scaled by fetchSize as createTable and addColumns do; other
          // types keep the source size.
          int columnSize;
          if (change.sourceColumn.getDataType() != Types.VARCHAR && change.sourceColumn.getDataType() != Types.CHAR) {
            columnSize = change.sourceColumn.getColumnSize();
          } else {
            columnSize = change.sourceColumn.getColumnSize() * config.fetchSize;
          }

          ColumnInfo col;
          // A type change takes the source's type, binary type, precision and scale with the
          // scaled size; a size-only change keeps the table's type and takes just the scaled size.
          // When both bits are set, only the type branch runs.
          if (change.hasFlag(2)) {
            if (!config.hasDelimiterFlag(32)) {
              continue;
            }

            col = change.cachedColumn;
            index = newColumns.indexOfName(col.getColumnName());
            if (index > -1) {
              newColumns.set(index, ColumnInfo.createFrom(col, col.getOrdinal(), col.getCatalogName(), col.getSchemaName(), col.getTableName(), col.getTableAlias(), col.getColumnName(), col.getColumnAlias(), change.sourceColumn.getDataType(), change.sourceColumn.getBinaryDataType(), columnSize, change.sourceColumn.getPrecision(), change.sourceColumn.getScale(), col.getIsDbGenerated(), col.getIsOwnedByDB(), col.getIsHidden(), col.getIsNullable(), col.getIsReadonly(), col.getIsKey(), col.getIsAutoIncrement(), col.getDescription(), col.getReference()));
            }
          } else if (change.hasFlag(1)) {
            if (!config.hasDelimiterFlag(16)) {
              continue;
            }

            col = change.cachedColumn;
            index = newColumns.indexOfName(col.getColumnName());
            if (index > -1) {
              newColumns.set(index, ColumnInfo.createFrom(col, col.getOrdinal(), col.getCatalogName(), col.getSchemaName(), col.getTableName(), col.getTableAlias(), col.getColumnName(), col.getColumnAlias(), col.getDataType(), col.getBinaryDataType(), columnSize, col.getPrecision(), col.getScale(), col.getIsDbGenerated(), col.getIsOwnedByDB(), col.getIsHidden(), col.getIsNullable(), col.getIsReadonly(), col.getIsKey(), col.getIsAutoIncrement(), col.getDescription(), col.getReference()));
            }
          }
        }

        ColumnInfo[] droppedColumns = mr.dropped;

        for (int i = 0; i < droppedColumns.length; ++i) {
          ColumnInfo column = droppedColumns[i];
          // Unmatched table columns leave the list only with delimiter flag 4, mirroring the drop
          // in alterTableSchema.
          if (config.hasDelimiterFlag(4)) {
            newColumns.remove(column);
          }
        }

        if (this.connection.supportsDdl(2)) {
          this.alterTableSchema(table, columnsToCache, columnsInCache, config);
        }

        return newColumns.toArray();
      }
    } else {
      return ColumnUtils.mapColumnTypes(columnsToCache, this.connection);
    }
  }

  /**
   * Compares positions in the rank list; the callers pass only types they have checked are in that
   * list.
   */
  private boolean isGreaterRank(int type1, int type2, List<Integer> typeList) {
    return typeList.indexOf(type1) > typeList.indexOf(type2);
  }

  /**
   * Checks if the provided table contains table management columns:<br/>
   * _cdatasync_start, _cdatasync_end, _cdatasync_active.
   *
   * @param columns Table columns
   * @return True if the table contains any of the table management columns,
   * false otherwise
   */
  private boolean hasSyncColumns(ColumnInfo[] columns) {
    // Returns on the first sync column found; an empty array gives false.
    for (int i = 0; i < columns.length; i++) {
      String name = columns[i].getColumnName();
      if (StringUtils3.textEquals(name, "_cdatasync_start")
          || StringUtils3.textEquals(name, "_cdatasync_end")
          || StringUtils3.textEquals(name, "_cdatasync_active")) {
        return true;
      }
    }

    return false;
  }

  /**
   * Discards the read-only columns and marks the NOT NULL columns as nullable;
   * key columns and black-listed columns are kept unchanged.
   */
  private ColumnInfo[] filterColumns(ColumnInfo[] columns, String[] blackList, ILogger logger) {
    // A null input is returned as is. Columns keep their order. Example: key K, read-only R and
    // NOT NULL N give K and a nullable copy of N.
    if (columns == null)
      return columns;
    ArrayList list = new ArrayList();
    for (int i = 0; i < columns.length; i++) {
      ColumnInfo col = columns[i];
      if (col.getIsKey() || StringUtils3.contains(blackList, col.getColumnName())) {
        list.add(col);
        continue;
      }

      if (col.getIsReadonly()) {
        if (logger != null) {
          logger.log(5, LogCategory.TRANSFER, "Discard the readOnly column: " + col.getColumnName());
        }
      } else if (!col.getIsNullable()) {
        ColumnInfo newColumn = ColumnInfo.createFrom(col,
            col.getOrdinal(),
            col.getCatalogName(), col.getSchemaName(), col.
                getTableName(), col.getTableAlias(),
            col.getColumnName(), col.getColumnAlias(),
            col.getDataType(),
            col.getBinaryDataType(),
            col.getColumnSize(), col.getPrecision(),
            col.getScale(), col.getIsDbGenerated(),
            col.getIsOwnedByDB(), col.getIsHidden(),
            true, // enforce the isNullable flag
            col.getIsReadonly(),
            col.getIsKey(), col.getIsAutoIncrement(),
            col.getDescription(),
            col.getReference());
        list.add(newColumn);
      } else {
        list.add(col);
      }
    }
    return (ColumnInfo[]) list.toArray(new ColumnInfo[0]);
  }

  /**
   * added holds source columns with no table match, dropped holds table columns with no source
   * match, and changed holds the matched pairs that carry flags.
   */
  class ColumnMatchResult {
    public ColumnInfo[] added;
    public ColumnInfo[] dropped;
    public ColumnChange[] changed;

    ColumnMatchResult() {
    }
  }

  /**
   * keyIndexes gives, for each source column, its index in cachedColumns or -1 when unmapped.
   * tableExists, tableCreated and truncated record what prepareColumns and truncateTable did, for
   * transferRows and optimizeAction to read.
   */
  class WriteState {
    public TableBackupHandler backup = null;
    public ColumnInfo[] cachedColumns = null;
    public Integer[] keyIndexes = null;
    public boolean tableExists = false;
    public boolean tableCreated = false;
    public boolean truncated = false;

    public WriteState() {
    }
  }
}
