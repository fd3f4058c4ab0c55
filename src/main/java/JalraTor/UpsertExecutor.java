package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataMetadata;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpsertStatement;
import cdata.sql.SqlUtilities;

/**
 * Executes UPSERT statements through the shared insert and update pipeline.
 */
class UpsertExecutor extends BaseStatement2 {

    @Override
    protected void prepare() throws Exception {
        initStatement();
        // The target table is resolved again only when a rewrite changed the statement.
        if (applyRewrites()) {
            table = resolveTable();
        }

        // Lenient connections skip the updatability check.
        if (!this.connection.getConfig().isLenient() && this.checkUpdatable) {
            checkTableUpdatable();
        }

        this.executionMode2 = determineMode();
    }

    @Override
    protected int chooseMode(IDataMetadata tableMetadata, SqlStatement stmt) throws Exception {
        if (stmt instanceof SqlUpsertStatement) {
            SqlUpsertStatement upsertStmt = (SqlUpsertStatement) stmt;
            SqlCollection collection = upsertStmt.getValues();
            if (collection.size() <= 1) {
                return 0;
            } else if (StringUtils3.equalsIgnoreCase("General", this.connection.getOption(DbOptions.BatchOperationMode))) {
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
    protected void validate() throws Exception {
        super.validate();
        // Capability 8 is required only when validation is on and the query actually holds an
        // upsert.
        if (this.validateSupport && !this.connection.supports(8) && this.query.getUpsert() != null) {
            throw notSupported("UpsertStatement", "UPSERT");
        }
    }

    @Override
    protected boolean isBulkInsertMode() {
        String tp = this.connection.getOperationType(this.query.getStatement());
        // Bulk mode needs the operation type to match BULK_UPSERT and must not be in "General"
        // batch mode.
        return StringUtils3.matches(tp, "BULK_UPSERT") && !StringUtils3.equalsIgnoreCase("General", this.connection.getOption(DbOptions.BatchOperationMode));
    }

    @Override
    protected boolean isInsertFromSelect() {
        return this.query != null
            && this.query.getUpsert() != null
            && this.query.getUpsert().getSelect() != null;
    }

    @Override
    protected SqlTable getInsertTable() {
        if (this.query != null
            && this.query.getUpsert() != null
            && this.query.getUpsert().getSelect() != null) {
            return this.query.getUpsert().getSelect().getTable();
        } else {
            return null;
        }
    }

    @Override
    protected String buildInsertSelectSql(SqlCollection<SqlColumn> columns, ColumnInfo[] targetColumns) throws Exception {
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
}
