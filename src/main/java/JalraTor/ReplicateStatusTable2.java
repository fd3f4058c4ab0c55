package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlCollection;
import cdata.sql.SqlReplicateStatement;
import cdata.sql.SqlTable;

import java.sql.Types;

/**
 * Handles replicate status table operations for tracking synchronization state.
 * Extends TableHandler to provide specific functionality for replicate status management.
 */
class ReplicateStatusTable2 extends TableHandler {
    /**
     * These constants give the positions of the columns in the columns array below and in
     * StatusRow.values.
     */
    private static final int TABLE_NAME_INDEX = 0;
    private static final int LAST_MOD_TIME_INDEX = 1;
    private static final int LAST_RUN_TIME_INDEX = 2;
    private static final int STATUS_INDEX = 3;
    private static final int INFO_INDEX = 4;
    private static final int AFFECTED_ROWS_INDEX = 5;
    /**
     * Table layout used to match an existing status table. The types are JDBC codes: 12 is
     * VARCHAR, 93 is TIMESTAMP and 4 is INTEGER.
     */
    private static ColumnInfo[] columns = new ColumnInfo[]{new ColumnInfo(1, "", "", "", "", "TableName", null, 12, 250, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnInfo(2, "", "", "", "", "LastModTime", null, 93, 20, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnInfo(3, "", "", "", "", "LastRunTime", null, 93, 20, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnInfo(4, "", "", "", "", "Status", null, 12, 1, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnInfo(5, "", "", "", "", "Info", null, 12, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnInfo(6, "", "", "", "", "AffectedRows", null, 4, 11, 10, 0, false, false, false, true, true, false, false, null, null, null)};
    private ConnectionContext replicateConfig;
    private IDataAccess dataAccess;
    private SqlTable table;
    private ReplicateContext context;

    /**
     * Checks whether the active table handler is of this type.
     *
     * @return true if the handler from SyncStatusManager is a ReplicateStatusTable2
     */
    @Override
    public boolean isReady() {
        // True only when SyncStatusManager's active handler is of this class.
        return SyncStatusManager.latestHandler() instanceof ReplicateStatusTable2;
    }

    /**
     * Verifies if the provided columns match the expected column structure.
     *
     * @param actual The columns to verify
     * @return true if columns match expected structure
     */
    @Override
    public boolean matchesColumns(ColumnInfo[] actual) {
        return sameColumns(columns, actual);
    }

    /**
     * Creates a new instance of ReplicateStatusTable2.
     *
     * @param replicateConfig Connection configuration
     * @param dataAccess      Data access interface
     * @param table           SQL table reference
     * @param context         Replication context
     * @return New TableHandler instance
     */
    @Override
    public TableHandler forTable(ConnectionContext replicateConfig, IDataAccess dataAccess, SqlTable table, ReplicateContext context) {
        // Acts as a prototype: each call returns a new instance bound to the given connection,
        // table and context.
        ReplicateStatusTable2 ref = new ReplicateStatusTable2();
        ref.replicateConfig = replicateConfig;
        ref.dataAccess = dataAccess;
        ref.table = table;
        ref.context = context;
        return ref;
    }

    @Override
    public void close() throws Exception {
        // Called with false on close.
        TableSqlHelper.dropTableOptionally(dataAccess, table, false);
    }

    /**
     * Fetches a status row from the replicate status table.
     *
     * @param statement The replication statement
     * @return StatusRow containing the fetched data, or null if not found
     * @throws Exception if fetch operation fails
     */
    @Override
    public StatusRow queryStatus(SqlReplicateStatement statement, String provider, String schema) throws Exception {
        // The table name is passed as the parameter @p1. Only the column list and table name are
        // formatted into the SQL text.
        String queryStr = StringUtils3.format("SELECT {0} FROM {1} WHERE TableName = @p1", new String[]{joinColumnNames(columns), table.getFullName()});
        QueryParameterCollection params = new QueryParameterCollection();
        params.add(new QueryParameter("@p1", Types.VARCHAR, statement.getTable().getName()));
        Object[] values = queryOne(dataAccess, queryStr, params);
        // When no row matches, null is returned, and the caller treats the table as not yet
        // replicated.
        if (null != values) {
            StatusRow row = new StatusRow(columns, values);
            row.setHandler(this);
            row.setStatement(statement);
            return row;
        }
        return null;
    }

    /**
     * Retrieves field values from a status row based on field name.
     *
     * @param field  Field name to retrieve
     * @param source Status row source
     * @return Field value
     * @throws Exception if field retrieval fails
     */
    @Override
    public Object readValue(String field, StatusRow source) throws Exception {
        // The id is a hash of the replicate id with the source and destination strings, so the
        // same query against another pair gets a different id.
        if (field.equals("_id")) {
            String providerName = SyncStatusStore.derbyUrl(replicateConfig);
            String schemaName = SyncStatusStore.computeSourceHash(replicateConfig);
            return SyncStatusStore.hashKey(SyncStatusStore.computeReplicateId(source.getStatement()), providerName, schemaName);
        } else if (field.equals("ReplicateId")) {
            return SyncStatusStore.computeReplicateId(source.getStatement());
        } else if (field.equals("Source")) {
            return SyncStatusStore.derbyUrl(replicateConfig);
        } else if (field.equals("Destination")) {
            return SyncStatusStore.computeSourceHash(replicateConfig);
        } else if (field.equals("Query")) {
            return buildQueryText(source.getStatement());
        } else if (field.equals("LastModTime")) {
            // The value indexes match the layout of columns: 1 LastModTime through 5 AffectedRows.
            return source.values[1];
        } else if (field.equals("LastRunTime")) {
            return source.values[2];
        } else if (field.equals("Status")) {
            return source.values[3];
        } else if (field.equals("Info")) {
            return source.values[4];
        } else if (field.equals("AffectedRows")) {
            return source.values[5];
        } else if (field.equals("Other")) {
            // This layout has no Other column, so null is returned.
            return null;
        } else {
            // Any field name not handled above raises an exception.
            throw new Exception("Unknown status table field.");
        }
    }

    /**
     * Builds the query text of the replicate statement without its options.
     *
     * @param sql The replication statement
     * @return Formatted query string
     * @throws Exception if query building fails
     */
    private static String buildQueryText(SqlReplicateStatement sql) throws Exception {
        // The statement is cloned so that clearing its options does not change the caller's
        // statement.
        SqlReplicateStatement copy = (SqlReplicateStatement) sql.clone();
        copy.setOptions(new SqlCollection<>());
        // The query text is built without options, so the same query with different options maps
        // to the same text. Long text goes through hashIfLong.
        return SyncStatusStore.hashIfLong(SyncStatusStore.buildSqliteQuery(copy));
    }

}
