/*
 * Writes source rows into a target table by way of a staging table. buildResult derives a staging
 * name from the target and creates that table either from the source metadata or from the target's
 * definition. It loads the rows into the staging table, merges them into the target when any
 * succeeded, and then attempts to drop the staging table. addBatchRow and executeBatchResult,
 * which override inherited batching hooks, either defer to the superclass or buffer rows in
 * pendingRows and flush them through a bulk-copy statement. Each stage runs in its own
 * begin/commit/rollback block and afterwards restores the auto-commit mode it found.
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

@SuppressWarnings( { "unchecked", "rawtypes" } )
class TempTableTransfer extends RowCacheTransfer {

    // Rows buffered for bulk copy, each a Vector of column values; created with the first buffered
    // row and emptied after every flush.
    private Vector<Vector> pendingRows;
    // Assigned in each buildResult call from connection.createStatement2; null means rows go
    // through the inherited prepared-statement batching.
    private TableSource bulkCopyStatement;
    
    public TempTableTransfer(JdbcDataAccess connection, ILogger logger, int logLevel) {
        super(connection, logger, logLevel);
    }
    
    @Override
    public BatchResult buildResult( 
            IResultSet                  sourceResultSet,
            SqlTable                     targetTable,
            ColumnInfo[]                sourceSchema,
            Integer[]                   targetColumnIndexes,
            WriteOptions          options
        ) throws Exception {

        // Declared outside the try so that the finally block can drop the staging table and close
        // the statement, and so that the end of the method can replace a null result.
        BatchResult result = null;
        PreparedStatement statement = null;
        SqlTable tempTable = null;

        // prepare the temp table
        try {
            if (logger != null) {
                logger.log(5, LogCategory.TRANSFER.withConnId(connection.getConnectionId()).withCode("[Temporary Table Mode]"),
                        "Begin to transfer rows into the table {0}.", targetTable.getFullName('[', ']'));
            }
            // Creating, loading and merging all happen while holding the JDBC connection's
            // monitor, so other code synchronizing on that object waits until merging ends.
            synchronized (connection.getJdbcConnection()) {
                // The staging name is schema_table_suffix, or table_suffix when there is no
                // schema, where the suffix is options.hostName or acme_d_temp when that is empty.
                // For schema dbo, table Orders and no hostName this gives dbo_Orders_acme_d_temp,
                // the same name on every run for that target.
                String modifier = options.hostName;
                if (StringUtils3.isNullOrEmpty(modifier)) {
                    modifier = "acme_d_temp";
                }
                String tempTableName;
                if (StringUtils3.isNullOrEmpty(targetTable.getSchema())) {
                    tempTableName = targetTable.getName() + "_" + modifier;
                } else {
                    tempTableName = targetTable.getSchema() + "_" + targetTable.getName() + "_" + modifier;
                }
                tempTable = SqlTable.createBuilder(targetTable.getCatalog(), targetTable.getSchema(), tempTableName).build();

                // Later steps, including the final drop, use the table returned by
                // truncateTableName rather than the one built above.
                tempTable = connection.truncateTableName(tempTable, true);

                // With options.useSsl set, the staging table takes its columns from the source
                // result set's metadata, and every column maps to its own position. Otherwise it
                // is created from the target table, and sourceSchema with targetColumnIndexes
                // decides which source columns are written.
                if (options.useSsl) {
                    // build the temp table from the source metadata
                    ColumnInfo[] sourceColumns = ColumnUtils.mapColumnTypes(sourceResultSet.getMetadata(), connection);
                    boolean currentAutoCommit = connection.getAutoCommit();
                    // Table creation passes true as the transaction helpers' flag, as the final
                    // drop does, while loading rows passes false; any failure is rolled back and
                    // rethrown.
                    try {
                        // build temp table
                        ColumnUtils.beginTransactionIfNeeded(connection, true, options.autoCommit, logger);
                        tempTable = createTempTable(tempTable, sourceColumns, options);
                        ColumnUtils.commitTransactionIfNeeded(connection, true, options.autoCommit, logger);
                    } catch (Exception ex) {
                        ColumnUtils.rollbackTransactionIfNeeded(connection, true, options.autoCommit, logger, ex);
                        throw ex;
                    } finally {
                        // Restores the auto-commit mode read before the block, whether the block
                        // succeeded or failed.
                        ColumnUtils.setAutoCommitIfDiffers(connection, currentAutoCommit);
                    }
                    
                    if (logger != null) {
                        logger.log(2, LogCategory.TRANSFER.withConnId(connection.getConnectionId()).withCode("[Temporary Table Mode]"),
                                "The temporary table {0} was created by source metadata. ", tempTable.getFullName('[', ']'));
                    }
                    // prepare prepared statement
                    statement = prepareStatement2(tempTable, sourceColumns, hasKeyColumn(sourceColumns), options);

                    // A copy carries the adjusted timeout, so the caller's options stay unchanged;
                    // a negative timeout becomes timeoutFactor times 500, so a factor of 2 gives
                    // 1000.
                    WriteOptions insertOptions = options.copy();
                    if (insertOptions.timeoutSeconds < 0) {
                        insertOptions.timeoutSeconds = insertOptions.timeoutFactor * 500;
                    }

                    // createStatement2 receives the original options; when it returns null, rows
                    // are written through the prepared statement instead.
                    bulkCopyStatement = connection.createStatement2(options);
                    if (bulkCopyStatement != null) {
                        bulkCopyStatement.setTable(tempTable);
                        // The bulk-copy columns are the full source metadata, matching the
                        // identity mapping given to the prepared statement.
                        bulkCopyStatement.setColumns(sourceColumns);
                        if (logger != null) {
                            logger.log(5, LogCategory.TRANSFER.withConnId(connection.getConnectionId()).withCode("[Temporary Table Mode]"),
                                    "Use the BulkCopy mode to insert data to temporary table {0}", bulkCopyStatement.getTableName());
                        }
                    }
                    
                    boolean currentAutoCommit2 = connection.getAutoCommit();
                    try {
                        ColumnUtils.beginTransactionIfNeeded(connection, false, options.autoCommit, logger);
                        // insert data to temp table
                        try {
                            connection.beforeTableWrite(tempTable, options);
                            result = transferRows(statement, sourceResultSet, sourceColumns, hasKeyColumn(sourceColumns), insertOptions);
                        } finally {
                            // afterTableWrite runs even when transferRows throws, and it runs
                            // before the rollback.
                            connection.afterTableWrite(tempTable, options);
                        }
                        ColumnUtils.commitTransactionIfNeeded(connection, false, options.autoCommit, logger);
                    } catch (Exception ex) {
                        ColumnUtils.rollbackTransactionIfNeeded(connection, false, options.autoCommit, logger, ex);
                        throw ex;
                    } finally {
                        ColumnUtils.setAutoCommitIfDiffers(connection, currentAutoCommit2);
                    }
                    
                } else {
                    // use destination table schema
                    boolean currentAutoCommit = connection.getAutoCommit();
                    try {
                        ColumnUtils.beginTransactionIfNeeded(connection, true, options.autoCommit, logger);
                        // build temp table by using destination schema
                        tempTable = connection.createTempTableFrom(targetTable, tempTable, true, options);
                        ColumnUtils.commitTransactionIfNeeded(connection, true, options.autoCommit, logger);
                    } catch (Exception ex) {
                        ColumnUtils.rollbackTransactionIfNeeded(connection, true, options.autoCommit, logger, ex);
                        throw ex;
                    } finally {
                        ColumnUtils.setAutoCommitIfDiffers(connection, currentAutoCommit);
                    }
                    
                    if (logger != null) {
                        logger.log(2, LogCategory.TRANSFER.withConnId(connection.getConnectionId()).withCode("[Temporary Table Mode]"),
                                "The temporary table {0} was created by destination metadata. ", tempTable.getFullName('[', ']'));
                    }
                    // prepare prepared statement
                    statement = prepareStatement2(tempTable, sourceSchema, targetColumnIndexes, options);

                    WriteOptions insertOptions = options.copy();
                    if (insertOptions.timeoutSeconds < 0) {
                        insertOptions.timeoutSeconds = insertOptions.timeoutFactor * 500;
                    }
                    
                    bulkCopyStatement = connection.createStatement2(options);
                    if (bulkCopyStatement != null) {
                        bulkCopyStatement.setTable(tempTable);
                        // Declares only the source columns selected through targetColumnIndexes.
                        bulkCopyStatement.setColumns(ColumnUtils.selectColumns(sourceSchema, targetColumnIndexes));
                        if (logger != null) {
                            logger.log(5, LogCategory.TRANSFER.withConnId(connection.getConnectionId()).withCode("[Temporary Table Mode]"),
                                    "Use the BulkCopy mode to insert data to temporary table {0}", bulkCopyStatement.getTableName());
                        }
                    }

                    boolean currentAutoCommit2 = connection.getAutoCommit();
                    try {
                        ColumnUtils.beginTransactionIfNeeded(connection, false, options.autoCommit, logger);
                        
                        // insert data to temp table
                        try {
                            connection.beforeTableWrite(tempTable, options);
                            result = transferRows(statement, sourceResultSet, sourceSchema, targetColumnIndexes, insertOptions);
                        } finally {
                            connection.afterTableWrite(tempTable, options);
                        }
                        ColumnUtils.commitTransactionIfNeeded(connection, false, options.autoCommit, logger);
                    } catch (Exception ex) {
                        ColumnUtils.rollbackTransactionIfNeeded(connection, false, options.autoCommit, logger, ex);
                        throw ex;
                    } finally {
                        ColumnUtils.setAutoCommitIfDiffers(connection, currentAutoCommit2);
                    }

                }
                // A null result is logged as 0 rows.
                if (logger != null) {
                    logger.log(5, LogCategory.TRANSFER.withConnId(connection.getConnectionId()).withCode("[Temporary Table Mode]"),
                            "{0} row(s) is inserted into the temporary table {1}", result == null? "0" : result.successCount + "", tempTable.getFullName('[', ']'));
                }
                // Merging runs only if at least one row reached the staging table; with none, the
                // target is left untouched, but the staging table is still dropped.
                if (result != null && result.successCount > 0) {
                    // shouldMerge returns false here, so the merge uses the same transaction flag
                    // as loading unless a subclass overrides it.
                    boolean isImportant = shouldMerge(options);
                    boolean currentAutoCommit = connection.getAutoCommit();
                    try {
                        ColumnUtils.beginTransactionIfNeeded(connection, isImportant, options.autoCommit, logger);
                        // merge temp table with target table
                        mergeInto(tempTable, targetTable, options);
                        ColumnUtils.commitTransactionIfNeeded(connection, isImportant, options.autoCommit, logger);
                    } catch (Exception ex) {
                        ColumnUtils.rollbackTransactionIfNeeded(connection, isImportant, options.autoCommit, logger, ex);
                        throw ex;
                    } finally {
                        ColumnUtils.setAutoCommitIfDiffers(connection, currentAutoCommit);
                    }
                    if (logger != null) {
                        logger.log(5, LogCategory.TRANSFER.withConnId(connection.getConnectionId()).withCode("[Temporary Table Mode]"),
                                "Merge rows from table {0} to {1}", tempTable.getFullName('[', ']'), targetTable.getFullName('[', ']'));
                    }
                } else {
                    if (logger != null) {
                        logger.log(5, LogCategory.TRANSFER.withConnId(connection.getConnectionId()).withCode("[Temporary Table Mode]"),
                                "No changes found in source table. Skip merging rows.");
                    }
                }
            }
            if (logger != null) {
                logger.log(5, LogCategory.TRANSFER.withConnId(connection.getConnectionId()).withCode("[Temporary Table Mode]"),
                        "{0} row(s) is inserted/updated into the table {1}.",
                        result == null? "0" : result.successCount + "", targetTable.getFullName('[', ']'));
            }
        } catch (Exception ex) {
            if (logger != null) {
                logger.log(5, LogCategory.TRANSFER.withConnId(connection.getConnectionId()).withCode("[Temporary Table Mode]"),
                        "Unable to transfer rows. " + StringUtils3.getMessage(ex));
            }
            // The failure is logged and rethrown unchanged; the finally block still attempts the
            // drop.
            throw ex;
        } finally {
            // drop temp table
            if (tempTable != null) {
                // tempTable is set as soon as the name is built, so a failure while creating or
                // loading still leads to a drop attempt. Errors from the drop itself are logged at
                // level 2 and swallowed, so they neither hide the original exception nor fail a
                // successful transfer.
                try {
                    boolean currentAutoCommit = connection.getAutoCommit();
                    try {
                        ColumnUtils.beginTransactionIfNeeded(connection, true, options.autoCommit, logger);
                        ColumnUtils.dropTable(connection, tempTable);
                        ColumnUtils.commitTransactionIfNeeded(connection, true, options.autoCommit, logger);
                    } catch (Exception ex) {
                        ColumnUtils.rollbackTransactionIfNeeded(connection, true, options.autoCommit, logger, ex);
                        throw ex;
                    } finally {
                        ColumnUtils.setAutoCommitIfDiffers(connection, currentAutoCommit);
                    }
                    if (logger != null) {
                        logger.log(5, LogCategory.TRANSFER.withConnId(connection.getConnectionId()).withCode("[Temporary Table Mode]"),
                                "The temporary table {0} is deleted.", tempTable.getFullName('[', ']'));
                    }
                } catch(Exception ex) {
                    if (logger != null) {
                        logger.log(2, LogCategory.TRANSFER.withConnId(connection.getConnectionId()).withCode("[Temporary Table Mode]"),
                                "Unable to delete the temporary table: {0}. Error: {1}", tempTable.getFullName('[', ']'), StringUtils3.getMessage(ex));
                    }
                }
            }
            if (statement != null) {
                statement.close();
            }
        }

        // Returns an empty BatchResult instead of null when no rows were loaded.
        if (result == null) {
            result = new BatchResult();
        }
        return result;
    }

    @Override
    protected String buildSql(
            SqlTable        table,
            ColumnInfo[]    sourceColumns,
            Integer[]       targetColumnIndexes,
            WriteOptions  options
    ) throws Exception {
        
        // Builds an INSERT with one column per mapped position and skips -1 entries, so
        // targetColumnIndexes must be at least as long as sourceColumns. Parameters are named
        // after the loop position, not after the count of kept columns: for indexes [2, -1, 0],
        // source column 2 binds @p1 and source column 0 binds @p3, with no @p2.
        SqlCollection columns = new SqlCollection<>();
        for (int i = 0; i < sourceColumns.length; i++) {
            if (targetColumnIndexes[i] == -1) {
                continue;
            }
            columns.add(new SqlGeneralColumn(sourceColumns[targetColumnIndexes[i]].getColumnName(), new SqlValueExpression("@p" + (i+1))));
        }
        
        SqlInsertStatement statement = new SqlInsertStatement(null);
        statement.setTable(table);
        statement.setColumns(columns);
        
        // The text returned comes from connection.modifyStatement applied to the assembled
        // statement.
        return connection.modifyStatement(statement);
    }

    @Override
    protected BatchResult executeBatchResult(PreparedStatement statement) throws Exception {
        if (bulkCopyStatement == null) {
            return super.executeBatchResult(statement);
        } else {
            // use the bulk copy to insert the data
            BatchResult result = new BatchResult();
            // An empty or never-created buffer yields a fresh BatchResult without writing
            // anything.
            if (pendingRows != null && pendingRows.size() > 0) {
                // The buffered rows are wrapped as a result set shaped by the bulk-copy columns
                // and handed to bulkCopyStatement.readFrom; the cast requires
                // connection.dataConnection to be an ExtendedDataConnection.
                ResultSetBuilder2 resultSetBuilder = new ResultSetBuilder2(((ExtendedDataConnection)connection.dataConnection), null).withData(bulkCopyStatement.getColumns(), pendingRows);
                IResultSet resultSet = resultSetBuilder.getResultSet();
                
                ResultSetWrapper2 rsw = new ResultSetWrapper2(resultSet, connection.dataConnection);
                bulkCopyStatement.readFrom(rsw);
                
                // Every buffered row counts as a success. The count is taken before clearing, and
                // clearing keeps the next flush from sending the same rows again.
                result.successCount = pendingRows.size();
                pendingRows.clear();
            }
            return result;
        }
    }

    @Override
    protected void addBatchRow(PreparedStatement statement, Object[] values, int[] targetColumnIndexes) throws Exception {
        if (bulkCopyStatement == null) {
            super.addBatchRow(statement, values, targetColumnIndexes);
        } else {
            if (pendingRows == null) {
                pendingRows = new Vector();
            }
            
            // targetColumnIndexes is not used here: each row is copied in full and in value order,
            // so the values must already line up with the bulk-copy columns.
            Vector row =  new Vector();
            for (int i = 0; i < values.length; i++) {
                row.add(values[i]);
            }
            pendingRows.add(row);
        }
    }
    
    // Used only as the transaction flag for the merge step; subclasses may override it.
    protected boolean shouldMerge(WriteOptions options) throws Exception {
        return false;
    }
    
    protected void mergeInto(SqlTable sourceTable, SqlTable targetTable, WriteOptions options) throws Exception {
        // options.locked selects mergeInsertedRows; otherwise mergeTables combines the staging
        // table with the target.
        if (options.locked) {
            connection.mergeInsertedRows(sourceTable, targetTable, options);
        } else {
            connection.mergeTables(sourceTable, targetTable, options);
        }
    }
    
    private SqlTable createTempTable(SqlTable table, ColumnInfo[] sourceColumns, WriteOptions options) throws Exception {
        try {
            // An existing table with the same name is dropped first. Any failure while checking or
            // dropping is logged at level 2 and ignored, and the dropped message is logged even
            // when no table existed.
            if (ColumnUtils.tableExists((IDataAccess)connection, table)) {
                ColumnUtils.dropTable(connection, table);
            }
            if (logger != null) {
                logger.log(5, LogCategory.TRANSFER.withConnId(connection.getConnectionId()).withCode("[Temporary Table Mode]"),
                        "The temporary table {0} was dropped.", table.getFullName('[', ']'));
            }
        } catch(Exception ex) {
            if (logger != null) {
                logger.log(2, LogCategory.TRANSFER.withConnId(connection.getConnectionId()).withCode("[Temporary Table Mode]"),
                        "Unable to drop the temporary table {0}.", table.getFullName('[', ']'));
            }
        }
        // When options.transactional is set, the table is created with the keyword from
        // connection.getTempKeyword(false); otherwise it is created with an empty string.
        ColumnUtils.createTable(connection, table, sourceColumns, options.transactional ? connection.getTempKeyword(false) : "", null, options);
        if (logger != null) {
            logger.log(5, LogCategory.TRANSFER.withConnId(connection.getConnectionId()).withCode("[Temporary Table Mode]"),
                    "The temporary table {0} was created.", table.getFullName('[', ']'));
        }
        // Returns the same table object it was given.
        return table;
    }

    // maps every column to its own position
    private Integer[] hasKeyColumn(ColumnInfo[] schema) {
        // For three columns this gives [0, 1, 2]; an empty schema gives an empty array.
        Integer[] indexes = new Integer[schema.length];
        for (int i = 0; i < schema.length; i++) {
            indexes[i] = i;
        }
        return indexes;
    }
}
