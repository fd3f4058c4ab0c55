/*
 * Loads rows into a final table through a temporary table, in three phases under a lock on the
 * JDBC connection. The first phase recreates the temp table and commits. The second streams the
 * rows into it and commits. The third moves the rows into the final table, drops the temp table
 * and commits. When the connection supplies an encoder, addBatchRow buffers rows in pendingRows
 * and executeBatchResult pushes them through the encoder. Otherwise the base class's
 * prepared-statement batching is used.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.ILogger;
import cdata.sql.IResultSet;
import cdata.sql.SqlCollection;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;

import java.sql.PreparedStatement;
import java.util.Vector;

class TempTableInserter extends RowCacheTransfer {
  /**
   * Rows buffered in encoder mode between addBatchRow and executeBatchResult. Each inner Vector is
   * one row with values in column order.
   */
  private Vector<Vector> pendingRows;

  public TempTableInserter(JdbcDataAccess dataAccess, ILogger logger, int batchSize) {
    super(dataAccess, logger, batchSize);
  }

  @Override
  public BatchResult buildResult(IResultSet dataSet, SqlTable table, ColumnInfo[] columns, Integer[] indices, WriteOptions connectionSettings) throws Exception {
    PreparedStatement ps = null;
    String hostName = connectionSettings.hostName;
    // The host name becomes part of the temp table name and defaults when empty. With schema dbo,
    // table Orders and host h1 the name is dbo_Orders_h1; without a schema it is Orders_h1.
    if (StringUtils3.isNullOrEmpty(hostName)) {
      hostName = "cdata_d_temp";
    }

    SqlTable tempTable = null;
    String tableName;
    if (StringUtils3.isNullOrEmpty(table.getSchema())) {
      tableName = table.getName() + "_" + hostName;
    } else {
      tableName = table.getSchema() + "_" + table.getName() + "_" + hostName;
    }

    // The temp table keeps the final table's catalog and schema; only its name differs.
    SqlTable destTable = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), tableName).build();

    BatchResult result;
    try {
      if (this.logger != null) {
        this.logger.log(
            5,
            LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()).withCode("[Insert Temporary Table Mode]"),
            "Begin to transfer rows into the table {0}.",
            table.getFullName('[', ']')
        );
      }

      // All three phases run while holding the connection object's lock, so other code that locks
      // the same JDBC connection cannot interleave statements with them.
      synchronized(this.connection.getJdbcConnection()) {
        // The auto-commit state is captured before each phase and restored in its finally block,
        // so the connection keeps its setting even when a phase fails.
        boolean autoCommit = this.connection.getAutoCommit();
        try {
          ColumnUtils.beginTransactionIfNeeded(this.connection, true, connectionSettings.autoCommit, this.logger);
          // dropIfExists is true, so a temp table left by an earlier run is removed first. The
          // returned table may differ from destTable, so later steps use tempTable.
          tempTable = this.ensureTempTable(table, destTable, columns, true, connectionSettings);
          ColumnUtils.commitTransactionIfNeeded(this.connection, true, connectionSettings.autoCommit, this.logger);
        } catch (Exception ex) {
          ColumnUtils.rollbackTransactionIfNeeded(this.connection, true, connectionSettings.autoCommit, this.logger, ex);
          throw ex;
        } finally {
          ColumnUtils.setAutoCommitIfDiffers(this.connection, autoCommit);
        }

        // The statement targets the created temp table and is closed in the outer finally block.
        ps = this.prepareStatement2(tempTable, columns, indices, connectionSettings);
        // Only the copy has a negative timeout raised to 0, and only transferRows sees it. The
        // caller's settings stay unchanged.
        WriteOptions clonedSettings = connectionSettings.copy();
        if (clonedSettings.timeoutSeconds < 0) {
          clonedSettings.timeoutSeconds = 0;
        }

        // A non-null encoder switches addBatchRow and executeBatchResult to the buffered path for
        // this transfer.
        this.encoder = this.connection.createStatement2(connectionSettings);
        if (this.encoder != null) {
          this.encoder.setTable(tempTable);
          this.encoder.setColumns(ColumnUtils.selectColumns(columns, indices));
          if (this.logger != null) {
            this.logger.log(
                5,
                LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()).withCode("[Insert Temporary Table Mode]"),
                "Use the BulkCopy mode to insert data to temporary table {0}",
                this.encoder.getTableName()
            );
          }
        }

        autoCommit = this.connection.getAutoCommit();

        try {
          ColumnUtils.beginTransactionIfNeeded(this.connection, false, connectionSettings.autoCommit, this.logger);

          try {
            // afterTableWrite is in a finally block, so it runs even when transferRows throws.
            this.connection.beforeTableWrite(tempTable, connectionSettings);
            result = this.transferRows(ps, dataSet, columns, indices, clonedSettings);
          } finally {
            this.connection.afterTableWrite(tempTable, connectionSettings);
          }

          ColumnUtils.commitTransactionIfNeeded(this.connection, false, connectionSettings.autoCommit, this.logger);
        } catch (Exception ex) {
          ColumnUtils.rollbackTransactionIfNeeded(this.connection, true, connectionSettings.autoCommit, this.logger, ex);
          throw ex;
        } finally {
          ColumnUtils.setAutoCommitIfDiffers(this.connection, autoCommit);
        }

        // A null result is logged as 0 rows.
        if (this.logger != null) {
          this.logger.log(
              5,
              LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()).withCode("[Insert Temporary Table Mode]"),
              "{0} row(s) is inserted into the temporary table {1}",
              result == null ? "0" : result.successCount + "",
              tempTable.getFullName('[', ']')
          );
        }

        // Third phase: move the rows into the final table and remove the temp table, committed as
        // one unit.
        autoCommit = this.connection.getAutoCommit();

        try {
          ColumnUtils.beginTransactionIfNeeded(this.connection, true, connectionSettings.autoCommit, this.logger);
          this.syncTempTableSchema(tempTable, table, dataSet.getMetadata(), connectionSettings);
          if (this.logger != null) {
            this.logger.log(
                5,
                LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()).withCode("[Insert Temporary Table Mode]"),
                "{0} row(s) is inserted into the table {1}.",
                result == null ? "0" : result.successCount + "",
                table.getFullName('[', ']')
            );
          }

          if (tempTable != null) {
            // A failure to drop the temp table is only logged at level 2; the rows have already
            // been moved, so the transfer still succeeds.
            try {
              if (ColumnUtils.tableExists((IDataAccess) this.connection, tempTable)) {
                ColumnUtils.dropTable(this.connection, tempTable);
              }

              if (this.logger != null) {
                this.logger.log(
                    5,
                    LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()).withCode("[Insert Temporary Table Mode]"),
                    "The temporary table {0} is deleted.",
                    tempTable.getFullName('[', ']')
                );
              }
            } catch (Exception ex) {
              if (this.logger != null) {
                this.logger.log(
                    2,
                    LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()).withCode("[Insert Temporary Table Mode]"),
                    "Unable to delete the temporary table: {0}. Error: {1}",
                    tempTable.getFullName('[', ']'),
                    StringUtils3.getErrorMessage(ex)
                );
              }
            }
          }

          ColumnUtils.commitTransactionIfNeeded(this.connection, true, connectionSettings.autoCommit, this.logger);
        } catch (Exception ex) {
          ColumnUtils.rollbackTransactionIfNeeded(this.connection, true, connectionSettings.autoCommit, this.logger, ex);
          throw ex;
        } finally {
          ColumnUtils.setAutoCommitIfDiffers(this.connection, autoCommit);
        }
      }
    } catch (Exception ex) {
      // Any failure from the three phases is logged here and rethrown after the statement is
      // closed.
      if (this.logger != null) {
        this.logger.log(
            5,
            LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()).withCode("[Insert Temporary Table Mode]"),
            "Unable to transfer rows. " + StringUtils3.getErrorMessage(ex)
        );
      }

      throw ex;
    } finally {
      if (ps != null) {
        ps.close();
      }

    }

    // Callers always get a BatchResult, never null.
    if (result == null) {
      result = new BatchResult();
    }
    return result;
  }

  @Override
  protected String buildSql(SqlTable table, ColumnInfo[] columns, Integer[] indices, WriteOptions connectionSettings) throws Exception {
    // Builds an INSERT with one parameter per mapped column. Positions whose index is -1 are
    // skipped, and the parameter number follows the position. For example, indices {0, -1, 2}
    // yield @p1 and @p3.
    SqlCollection insertColumns = new SqlCollection<>();

    for (int i = 0; i < columns.length; ++i) {
      if (indices[i] != -1) {
        insertColumns.add(new SqlGeneralColumn(columns[indices[i]].getColumnName(), new SqlValueExpression("@p" + (i + 1))));
      }
    }

    SqlInsertStatement insertStmt = new SqlInsertStatement(null);
    insertStmt.setTable(table);
    insertStmt.setColumns(insertColumns);
    // The connection rewrites the statement into its final SQL text.
    return this.connection.modifyStatement(insertStmt);
  }

  @Override
  protected BatchResult executeBatchResult(PreparedStatement stmt) throws Exception {
    // Without an encoder, the statement's own batch runs through the base class.
    if (this.encoder == null) {
      return super.executeBatchResult(stmt);
    }

    BatchResult result = new BatchResult();
    // The buffered rows are wrapped as a result set over the encoder's columns and read by the
    // encoder in one call. The success count is the number of rows buffered. The buffer is then
    // cleared so the next batch does not resend them. An empty buffer gives a count of 0, and stmt
    // is not used on this path.
    if (this.pendingRows != null && this.pendingRows.size() > 0) {
      IResultSet tempResultSet = new ResultSetBuilder2((ExtendedDataConnection) this.connection.dataConnection, null).withData(this.encoder.getColumns(), this.pendingRows).getResultSet();
      ResultSetWrapper2 wrappedResultSet = new ResultSetWrapper2(tempResultSet, this.connection.dataConnection);
      this.encoder.readFrom(wrappedResultSet);
      result.successCount = this.pendingRows.size();
      this.pendingRows.clear();
    }

    return result;
  }

  @Override
  protected void addBatchRow(PreparedStatement stmt, Object[] values, int[] rowTypes) throws Exception {
    if (this.encoder == null) {
      super.addBatchRow(stmt, values, rowTypes);
      return;
    }

    // The buffer is created lazily on the first row in encoder mode.
    if (this.pendingRows == null) {
      this.pendingRows = new Vector<Vector>();
    }

    // Values are copied into a new Vector per row, in the order given; rowTypes is not used on
    // this path.
    Vector rowVector = new Vector();
    for (int i = 0; i < values.length; i++) {
      rowVector.add(values[i]);
    }
    this.pendingRows.add(rowVector);
  }

  private SqlTable ensureTempTable(SqlTable finalTable, SqlTable tempTable, ColumnInfo[] columnInfos, boolean dropIfExists, WriteOptions connectionSettings) throws Exception {
    SqlTable resultTable = tempTable;
    if (dropIfExists) {
      // Drop errors are logged at level 2 and ignored, so table creation is still attempted.
      try {
        if (ColumnUtils.tableExists((IDataAccess) this.connection, tempTable)) {
          ColumnUtils.dropTable(this.connection, tempTable);
        }

        if (this.logger != null) {
          this.logger.log(
              5,
              LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()).withCode("[Insert Temporary Table Mode]"),
              "The temporary table {0} was dropped.",
              tempTable.getFullName('[', ']')
          );
        }
      } catch (Exception ex) {
        if (this.logger != null) {
          this.logger.log(
              2,
              LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()).withCode("[Insert Temporary Table Mode]"),
              "Unable to drop the temporary table {0}.",
              tempTable.getFullName('[', ']')
          );
        }
      }
    }

    // The temp table is derived from the final table through createTempTableFrom when the context
    // supports it, unless both query flag 1 and delimiter flag 1 are set. In every other case it
    // is created from columnInfos.
    if (this.context.options.supportsCreateFrom &&
        (!connectionSettings.hasQueryFlag(1) ||
            !connectionSettings.hasDelimiterFlag(1))) {
      resultTable = this.connection.createTempTableFrom(finalTable, tempTable, true, connectionSettings);
    } else {
      this.context.createTable(tempTable, columnInfos, connectionSettings);
    }

    if (this.logger != null) {
      this.logger.log(
        5,
        LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()).withCode("[Insert Temporary Table Mode]"),
        "The temporary table {0} was created.",
        resultTable.getFullName('[', ']')
      );
    }

    return resultTable;
  }

  // Moves the rows into the final table: copied into it when it still exists, otherwise the temp table is renamed.
  private void syncTempTableSchema(SqlTable tempTable, SqlTable finalTable, ColumnInfo[] columnInfos, WriteOptions connectionSettings) throws Exception {
    ColumnInfo[] destColumnInfos;

    // A failed column lookup is treated as a missing final table, which leads to the rename
    // branch.
    try {
      destColumnInfos = this.connection.getColumns(finalTable.getCatalog(), finalTable.getSchema(), finalTable.getName(), null);
    } catch (Exception ex) {
      destColumnInfos = null;
    }

    boolean tableExists = destColumnInfos != null && destColumnInfos.length > 0;
    if (tableExists) {
      // With query flag 1 and delimiter flag 1 both set, the final table is dropped and the temp
      // table is renamed into its place. With query flag 2 and option flag 1, its rows are deleted
      // and it is refilled by the copy.
      if (connectionSettings.hasQueryFlag(1) && connectionSettings.hasDelimiterFlag(1)) {
        ColumnUtils.dropTable(this.connection, finalTable);
        tableExists = false;
        if (this.logger != null) {
          this.logger.log(
              5,
              LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()).withCode("[Insert Temporary Table Mode]"),
              "Drop table {0}",
              finalTable.getFullName('[', ']')
          );
        }
      } else if (connectionSettings.hasQueryFlag(2) && connectionSettings.hasOptionFlag(1)) {
        ColumnUtils.deleteFrom(this.connection, finalTable);
        if (this.logger != null) {
          this.logger.log(
              5,
              LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()).withCode("[Insert Temporary Table Mode]"),
              "Truncate table {0}",
              finalTable.getFullName('[', ']')
          );
        }
      }
    }

    if (tableExists) {
      // With query flag 1, the existing table's schema is altered from the source metadata passed
      // in as columnInfos before rows are copied.
      if (connectionSettings.hasQueryFlag(1)) {
        this.context.alterTableSchema(finalTable, columnInfos, destColumnInfos, connectionSettings);
      }

      if (this.logger != null) {
        this.logger.log(
            5,
            LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()).withCode("[Insert Temporary Table Mode]"),
            "Ensure the schema for the table {0}",
            finalTable.getFullName('[', ']')
        );
      }

      ColumnUtils.copyTable(this.connection, tempTable, finalTable);
      if (this.logger != null) {
        this.logger.log(
            5,
            LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()).withCode("[Insert Temporary Table Mode]"),
            "Copy table rows from table {0} to {1}",
            tempTable.getFullName('[', ']'),
            finalTable.getFullName('[', ']')
        );
      }
    } else {
      // When the final table is missing or was dropped, the temp table becomes the final table.
      ColumnUtils.renameTable(this.connection, tempTable, finalTable);
      if (this.logger != null) {
        this.logger.log(
            5,
            LogCategory.TRANSFER.withConnId(this.connection.getConnectionId()).withCode("[Insert Temporary Table Mode]"),
            "Rename table {0} to {1}",
            tempTable.getFullName('[', ']'),
            finalTable.getFullName('[', ']')
        );
      }
    }
  }
}
