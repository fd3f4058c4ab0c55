/*
 * Runs UPSERT statements on top of the insert executor: it picks an execution mode from the number
 * of value rows and batch options, rejects UPSERT pass-through on connections lacking the needed
 * capability, and builds UPSERT ... SELECT SQL from a temporary table. RowWriter writes rows in
 * batches through a prepared upsert statement inside a transaction held under the JDBC
 * connection's lock.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataMetadata;
import cdata.sql.ILogger;
import cdata.sql.IResultSet;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpsertStatement;
import cdata.sql.SqlUtilities;

import java.sql.PreparedStatement;

class UpsertExecutor extends InsertExecutor {

    @Override
    protected void prepare() throws Exception {
        verifyQualifiers();
        // A rewrite can change the target, so table is re-read before the updatability check uses
        // it.
        if (applyRewrites()) {
            table = getTable2();
        }

        // Local connections skip the updatability check.
        if (!this.connection.getSettings().isLocal() && this.passThroughEnabled) {
            checkTableUpdatable();
        }

        this.executionMode2 = determineMode();
    }

    @Override
    protected int chooseMode(IDataMetadata tableMetadata, SqlStatement stmt) throws Exception {
        if (stmt instanceof SqlUpsertStatement) {
            SqlUpsertStatement upsertStmt = (SqlUpsertStatement) stmt;
            SqlCollection collection = upsertStmt.getValues();
            // Mode 0 covers a single row or a non-upsert statement; for several rows,
            // BatchOperationMode "General" gives 3, a BULK_UPSERT statement kind gives 1, and
            // anything else 2. E.g. five value rows, no option, kind BULK_UPSERT gives 1.
            if (collection.size() <= 1) {
                return 0;
            } else if (StringUtils3.equalsIgnoreCase("General", this.connection.getStringOption(DbOptions.BatchOperationMode, null))) {
                return 3;
            } else if (isBulkInsertMode()) {
                return 1;
            } else {
                return 2;
            }
        } else {
            return 0;
        }
    }

    @Override
    protected void verifyPassthrough() throws Exception {
        super.verifyPassthrough();
        // Fails only when pass-through checking is on, the connection lacks capability 8 and the
        // statement is an UPSERT; inherited checks run first.
        if (this.checkPassthrough && !this.connection.hasCapability(8) && this.parser.getUpsert() != null) {
            throw createOperationException("UpsertStatement", "UPSERT");
        }
    }

    @Override
    protected boolean isBulkInsertMode() {
        String tp = this.connection.getStatementKind(this.parser.getStatement());
        // The General test repeats chooseMode's order, so a direct caller also never sees bulk
        // mode under the General option.
        return StringUtils3.matches(tp, "BULK_UPSERT") && !StringUtils3.equalsIgnoreCase("General", this.connection.getStringOption(DbOptions.BatchOperationMode, null));
    }

    @Override
    protected boolean isInsertFromSelect() {
        return this.parser != null
            && this.parser.getUpsert() != null
            && this.parser.getUpsert().getSelect() != null;
    }

    @Override
    protected SqlTable getInsertTable() {
        // Returns the SELECT's source table, not the upsert target, and null when the statement
        // has no SELECT.
        if (this.parser != null
            && this.parser.getUpsert() != null
            && this.parser.getUpsert().getSelect() != null) {
            return this.parser.getUpsert().getSelect().getTable();
        } else {
            return null;
        }
    }

    @Override
    protected String buildInsertSelectSql(SqlCollection<SqlColumn> columns, ColumnInfo[] targetColumns) throws Exception {
        // The SELECT reads the same column list from the table SqlUtilities.buildTempTable derives
        // from the target, so columns line up by position: UPSERT INTO t (a, b) SELECT a, b FROM
        // that table.
        SqlUpsertStatement upsertStmt = new SqlUpsertStatement(null);
        upsertStmt.setTable(this.table);
        upsertStmt.setColumns(columns);
        SqlSelectStatement selectStmt = new SqlSelectStatement(null);
        selectStmt.setTable(SqlUtilities.buildTempTable(this.table));
        selectStmt.setColumns(columns);
        upsertStmt.setSelect(selectStmt);
        SqlBuilder builder = SqlBuilder.createBuilder();
        builder.setStatement(upsertStmt);
        return builder.build();
    }

    static class RowWriter extends RowCacheTransfer
    {
        public RowWriter(final JdbcDataAccess connection, final ILogger logger, final int logLevel)
        {
            super(connection, logger, logLevel);
        }

        @Override
        public BatchResult buildResult(final IResultSet reader, final SqlTable table,
                final ColumnInfo[] columnInfo, final Integer[] precisions,
                final WriteOptions options) throws Exception
        {
            PreparedStatement pstmt = null;
            BatchResult result = null;

            try
            {
                // Locking the JDBC connection keeps other writers on it out for the whole prepare,
                // transfer and commit sequence.
                synchronized (connection.getJdbcConnection())
                {
                    pstmt = prepareStatement2(table, columnInfo, precisions, options);

                    // Only the copy gets the timeout clamp, e.g. -1 becomes 0; the caller's
                    // options, original timeout included, still drive the write hooks and
                    // transaction calls.
                    WriteOptions stmtOptions = options.copy();
                    if (stmtOptions.timeoutSeconds < 0)
                        stmtOptions.timeoutSeconds = 0;
                    // The auto-commit setting seen before the transaction is restored in the
                    // finally below, whether the write commits or rolls back.
                    boolean autoCommit = connection.getAutoCommit();
                    try
                    {
                        ColumnUtils.beginTransactionIfNeeded(connection, false, options.autoCommit, logger);
                        try
                        {
                            connection.beforeTableWrite(table, options);
                            result = transferRows(pstmt, reader, columnInfo, precisions, stmtOptions);
                        } finally
                        {
                            // afterTableWrite runs even when the transfer fails, so the before/after calls
                            // stay paired.
                            connection.afterTableWrite(table, options);
                        }
                        ColumnUtils.commitTransactionIfNeeded(connection, false, options.autoCommit, logger);
                    } catch(Exception e)
                    {
                        // Any failure, including one from the commit, rolls back and is rethrown
                        // unchanged.
                        ColumnUtils.rollbackTransactionIfNeeded(connection, true, options.autoCommit, logger, e);
                        throw e;
                    } finally
                    {
                        ColumnUtils.setAutoCommitIfDiffers(connection, autoCommit);
                    }
                }
            } finally
            {
                // The statement is closed after the lock is released, on failure as well.
                if (pstmt != null)
                    pstmt.close();
            }

            // A transfer that produced no result still returns an empty BatchResult, never null.
            if (result == null)
                result = new BatchResult();

            return result;
        }

        @Override
        protected String buildSql(final SqlTable table, final ColumnInfo[] columnInfo,
                final Integer[] precisions, final WriteOptions options) throws Exception
        {
            return null;
            /*
             * SQL resolution is delegated to prepareUpsertStatement.
             */
        }

        @Override
        protected PreparedStatement prepareStatement2(final SqlTable table,
                final ColumnInfo[] columnInfo, final Integer[] precisions,
                final WriteOptions options) throws Exception
        {
            if (logger != null)
                logger.log(4, LogCategory.SQL.withConnId(connection.getConnectionId()),
                        "Preparing upsert statement.");
            // The connection builds the upsert SQL itself from table, columns and precisions.
            return connection.prepareUpsertStatement(table, columnInfo, precisions);
        }

        @Override
        protected void addBatchRow(final PreparedStatement pstmt, final Object[] values,
                final int[] types) throws Exception
        {
            // Binding is left to the connection that prepared the statement; each call queues one
            // row for the batch.
            connection.setUpsertParameters(pstmt, values);
            pstmt.addBatch();
        }
    }
}
