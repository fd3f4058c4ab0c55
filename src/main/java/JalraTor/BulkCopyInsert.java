/*
 * Writes rows from a source result set into a target table, either through a prepared INSERT
 * statement or, when the connection returns an encoder, by buffering each row and handing the
 * buffered rows to that encoder as a result set. buildResult prepares the statement and asks the
 * connection for the encoder. It then runs the transfer between the transaction helpers and
 * restores the original auto-commit flag. All of this happens while holding the lock on the JDBC
 * connection object. The overridden addBatchRow and executeBatchResult share the encoder field and
 * the rows buffer, and defer to the parent's prepared-statement path when the encoder is null.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ILogger;
import cdata.sql.IResultSet;
import cdata.sql.SqlCollection;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;

import java.sql.PreparedStatement;
import java.util.Vector;

class BulkCopyInsert extends RowCacheTransfer {
    /**
     * Pending rows for the encoder path, each an inner Vector of column values in data order;
     * created lazily by addBatchRow and emptied by executeBatchResult only after a successful
     * read.
     */
    private Vector<Vector> rows;

    public BulkCopyInsert(JdbcDataAccess lc, ILogger Logger, int LogLevel) {
        super(lc, Logger, LogLevel);
    }

    @Override
    public BatchResult buildResult(IResultSet source, SqlTable target, ColumnInfo[] columns, Integer[] columnMapping, WriteOptions param) throws Exception {
        BatchResult result = null;

        PreparedStatement pstmt = null;
        try {
            // Locking the JDBC connection object serializes this whole prepare, write and commit
            // sequence with any other code that locks the same object.
            synchronized (connection.getJdbcConnection()) {
                pstmt = prepareStatement2(target, columns, columnMapping, param);

                // The clamped timeout goes only into the copy, so the caller's param keeps its
                // value; e.g. a timeout of -5 becomes 0 for the row transfer but stays -5 in
                // param, which preparation, encoder creation and the write hooks still use.
                WriteOptions statementParam = param.copy();
                if (statementParam.timeoutSeconds < 0) {
                    //treat negative timeout as 0
                    statementParam.timeoutSeconds = 0;
                }

                // encoder is the field read by addBatchRow and executeBatchResult, so a null
                // result here sends every row down the prepared-statement path.
                encoder = connection.createStatement2(param);
                if (encoder != null) {
                    encoder.setTable(target);

                    // The encoder gets only the columns picked by the mapping, the same column
                    // list executeBatchResult later pairs with the buffered rows.
                    ColumnInfo[] toInsertTemp = ColumnUtils.selectColumns(columns, columnMapping);
                    encoder.setColumns(toInsertTemp);
                    if (logger != null) {
                        logger.log(5, LogCategory.INSERT
                                .withConnId(connection.getConnectionId())
                                .withCode("[Insert Mode]"), "Use the BulkCopy mode to insert data to table {0}", encoder.getTableName());
                    }
                }

                // Saved before any transaction begins so the finally block can put the auto-commit
                // flag back whether the transfer succeeds or fails.
                boolean oldAutoCommit = connection.getAutoCommit();

                try {
                    ColumnUtils.beginTransactionIfNeeded(connection, false, param.autoCommit, logger);
                    try {
                        // afterTableWrite sits in a finally so it always pairs with
                        // beforeTableWrite, while the commit below runs only when transferRows
                        // returned normally.
                        connection.beforeTableWrite(target, param);
                        result = transferRows(pstmt, source, columns, columnMapping, statementParam);
                    } finally {
                        connection.afterTableWrite(target, param);
                    }
                    ColumnUtils.commitTransactionIfNeeded(connection, false, param.autoCommit, logger);
                } catch (Exception ex) {
                    // The exception is rethrown after the rollback, so the caller sees the
                    // original failure and no result is returned.
                    ColumnUtils.rollbackTransactionIfNeeded(connection, true, param.autoCommit, logger, ex);
                    throw ex;
                } finally {
                    ColumnUtils.setAutoCommitIfDiffers(connection, oldAutoCommit);
                }
            }
        } finally {
            // The statement is closed after the connection lock is released, on both success and
            // failure.
            if (pstmt != null) {
                pstmt.close();
            }
        }

        // Guarantees callers a non-null result even if transferRows returned null.
        if (result == null) {
            result = new BatchResult();
        }

        return result;
    }

    @Override
    protected String buildSql(SqlTable target, ColumnInfo[] columns, Integer[] columnMapping, WriteOptions param) throws Exception {
        // Placeholders are numbered by position in the mapping array, not by target column, and -1
        // entries are skipped; e.g. mapping {2, -1, 0} binds columns[2] to @p1 and columns[0] to
        // @p3.
        SqlCollection cols = new SqlCollection();
        for (int x = 0; x < columns.length; x++) {
            if (columnMapping[x] != -1) {
                SqlValueExpression value = new SqlValueExpression("@p" + (x + 1));
                cols.add(new SqlGeneralColumn(columns[columnMapping[x]].getColumnName(), value));
            }
        }

        SqlInsertStatement stmt = new SqlInsertStatement(null);
        stmt.setTable(target);
        stmt.setColumns(cols);

        // The connection turns the statement tree into the final SQL text and may alter it on the
        // way.
        return connection.modifyStatement(stmt);
    }

    @Override
    protected BatchResult executeBatchResult(PreparedStatement pstmt) throws Exception {
        if (encoder == null) {
            return super.executeBatchResult(pstmt);
        } else {
            BatchResult result = new BatchResult();
            // A buffer that is empty or was never created gives a result with default counts and
            // sends nothing to the encoder.
            if (rows != null && rows.size() > 0) {
                // The buffered rows are wrapped as a result set over the encoder's column list, so
                // each inner Vector must line up with those columns.
                IResultSet resultSet = new ResultSetBuilder2((ExtendedDataConnection) connection.dataConnection,
                        null)
                        .withData(encoder.getColumns(), rows)
                        .getResultSet();
                ResultSetWrapper2 tempResultSet = new ResultSetWrapper2(resultSet, connection.getDataConnection());
                encoder.readFrom(tempResultSet);
                // Every buffered row counts as a success once readFrom returns; the buffer is
                // cleared only then, so a throw keeps the rows.
                result.successCount = rows.size();
                rows.clear();
            }
            return result;
        }
    }

    @Override
    protected void addBatchRow(PreparedStatement pstmt, Object[] data, int[] expectedMapping) throws Exception {
        // expectedMapping is used only on the parent path; the encoder path buffers the data array
        // as given.
        if (encoder == null) {
            super.addBatchRow(pstmt, data, expectedMapping);
        } else {
            if (rows == null) {
                rows = new Vector<>();
            }

            // Each row gets its own Vector, so if the caller later reuses the data array, rows
            // already buffered keep their values.
            Vector rowValues = new Vector();
            for (int x = 0; x < data.length; x++) {
                rowValues.add(data[x]);
            }
            rows.add(rowValues);
        }
    }
}
