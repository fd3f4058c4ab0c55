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
 * Handler for the replication status table, which holds one status row
 * per replicated table.
 * <p>
 * For more information see TableHandler.
 *
 */
class ReplicateStatusTable extends TableHandler {
    /**
     * Positions of each column in the columns array and in StatusRow.values. They must stay in
     * step with the order of the ColumnInfo entries below.
     */
    private static final int TABLE_NAME_COLUMN = 0;
    private static final int LAST_MOD_TIME_COLUMN = 1;
    private static final int LAST_RUN_TIME_COLUMN = 2;
    private static final int STATUS_COLUMN = 3;
    private static final int INFO_COLUMN = 4;

    /**
     * The fixed layout of the status table, also used by matchesColumns to recognise an existing
     * table. The Status column holds a single character, and Info holds up to 4000 characters.
     */
    static private ColumnInfo[] columns = new ColumnInfo[] {
        new ColumnInfo(1, "", "", "", "", "TableName", null, Types.VARCHAR, 250, -1, -1, false, false, false, true, true, false, false, null, null, null),
        new ColumnInfo(2, "", "", "", "", "LastModTime", null, Types.TIMESTAMP, 20, -1, -1, false, false, false, true, true, false, false, null, null, null),
        new ColumnInfo(3, "", "", "", "", "LastRunTime", null, Types.TIMESTAMP, 20, -1, -1, false, false, false, true, true, false, false, null, null, null),
        new ColumnInfo(4, "", "", "", "", "Status", null, Types.VARCHAR, 1, -1, -1, false, false, false, true, true, false, false, null, null, null),
        new ColumnInfo(5, "", "", "", "", "Info", null, Types.VARCHAR, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null)
    };

    private ConnectionContext replicate;
    private IDataAccess dataAccess;
    private SqlTable table;
    private ReplicateContext context;

    /**
     * Returns true when the latest status handler is of this type.
     *
     */
    @Override
    public boolean isReady() {
        // The answer depends only on the type of the latest handler held by SyncStatusManager, not
        // on this instance's own state.
        return (SyncStatusManager.latestHandler() instanceof ReplicateStatusTable);
    }

    /**
     * Determines if the given columns match the columns of the status table.
     *
     * @param cols     The input columns.
     */
    @Override
    public boolean matchesColumns( ColumnInfo [] cols ) {
        return sameColumns( columns, cols );
    }

    /**
     * Returns a new instance of the ReplicateStatusTable.
     *
     */
    @Override
    public TableHandler forTable (ConnectionContext replicate, IDataAccess dataAccess, SqlTable table, ReplicateContext context) {
        // A fresh instance is returned for each call, so the handler used as a prototype keeps no
        // per-connection state.
        ReplicateStatusTable instance = new ReplicateStatusTable();
        instance.replicate = replicate;
        instance.dataAccess = dataAccess;
        instance.table = table;
        instance.context = context;
        return instance;
    }

    /**
     * Closes the handler through the table helper.
     *
     */
    @Override
    public void close() throws Exception {
        TableSqlHelper.dropTableOptionally(dataAccess, table, false);
    }

    /**
     * Returns the StatusRow for the statement's table, or null when
     * the status table has no row for it.
     *
     * @param statement  The destination statement.
     */
    @Override
    public StatusRow queryStatus (SqlReplicateStatement statement, String url, String id) throws Exception {
        // The table name is passed as the parameter @p1 rather than written into the SQL text.
        // Only the status table's own full name is substituted into the text.
        String sql = StringUtils3.format("SELECT {0} FROM {1} WHERE TableName = @p1", new String[] { joinColumnNames(columns), table.getFullName() });
        QueryParameterCollection params = new QueryParameterCollection();
        params.add(new QueryParameter("@p1", Types.VARCHAR, statement.getTable().getName()));

        // A null result means the status table has no row for this statement's table.
        Object [] vals = queryOne(dataAccess, sql, params);

        if (vals != null) {
            StatusRow row = new StatusRow(columns, vals);
            // The row keeps a link to this handler and to the statement, so that readValue can
            // later read fields that depend on the statement.
            row.setHandler(this);
            row.setStatement(statement);

            return row;
        }
        else {
            return null;
        }
    }

    /**
     * Gets field values of different types.
     * <p>
     * All fields are returned as objects.
     *
     * @param name The name of the field to obtain.
     * @param row  The status row from which to obtain the values.
     */
    @Override
    public Object readValue (String name, StatusRow row) throws Exception {
        // The names _id, ReplicateId, Source, Destination and Query are computed from the
        // connection or the statement, not read from the stored row. The other names read the
        // values in column order.
        if (name.equals("_id")) {
            String driver = SyncStatusStore.derbyUrl(replicate);
            String cursorName = SyncStatusStore.computeSourceHash(replicate);
            String replicateId = SyncStatusStore.computeReplicateId(row.getStatement());
            // The key is built from the replicate id, the source URL and the destination. The same
            // statement replicated to a different destination therefore gets a different _id.
            return SyncStatusStore.hashKey(replicateId, driver, cursorName);
        }
        else if (name.equals("ReplicateId")) {
            return SyncStatusStore.computeReplicateId(row.getStatement());
        }
        else if (name.equals("Source")) {
            return SyncStatusStore.derbyUrl(replicate);
        }
        else if (name.equals("Destination")) {
            return SyncStatusStore.computeSourceHash(replicate);
        }
        else if (name.equals("Query")) {
            return serializeStatement(row.getStatement());
        }
        else if (name.equals("LastModTime")) {
            return row.values[1];
        }
        else if (name.equals("LastRunTime")) {
            return row.values[2];
        }
        else if (name.equals("Status")) {
            return row.values[3];
        }
        else if (name.equals("Info")) {
            return row.values[4];
        }
        else if (name.equals("AffectedRows")) {
            // AffectedRows is not stored in its own column; it is parsed from the Info text.
            return parseAffectedRows((String) row.values[4]);
        }
        else if (name.equals("Other")) {
            // This table has no column for Other, so it always reads as null.
            return null;
        }
        else {
            // Any name not listed above is rejected instead of returning null.
            throw new Exception("Unknown status table field.");
        }
    }

    /**
     * Parses the affected rows count from the info string, or returns 0.
     *
     * @param info  Info string.
     */
    private static int parseAffectedRows(String info) throws Exception {
        int affectedRows = 0;

        // A null Info value, or one without the marker text, yields 0.
        if (info != null) {
            String affectedRowsString = "Records affected: ";
            int loc = info.indexOf(affectedRowsString);
            if (loc > -1) {
                // Everything after the marker is handed to the parser. For example, "Records
                // affected: 42" yields 42, and text the parser cannot read falls back to 0.
                String s = info.substring(loc + affectedRowsString.length());
                affectedRows = StringUtils3.parseInt(s, 0);
            }
        }

        return affectedRows;
    }

    //////////////////////////////////////////////////////////////////////////
    //
    // Internal helpers
    //
    //////////////////////////////////////////////////////////////////////////

    /**
     * Serializes a copy of a replicate statement without its options.
     *
     * @param statement   The statement.
     */
    private static String serializeStatement(SqlReplicateStatement statement) throws Exception {
        // options are cleared on a copy so they are not part of the serialized query
        statement = (SqlReplicateStatement) statement.clone();
        // Clearing the options on the clone keeps them out of the serialized query, while the
        // caller's statement keeps its own options.
        statement.setOptions(new SqlCollection<>());
        // Long query text is shortened to a hash, so the stored value can stay bounded in length.
        return SyncStatusStore.hashIfLong(SyncStatusStore.buildSqliteQuery(statement));
    }

}
