/*
 * Keeps replication status in a nine-column table and answers lookups on it. A handler made by
 * forTable carries the connection settings, data access, table and replicate context. queryStatus
 * selects the row for a REPLICATE statement by the hash of its text and by its source and
 * destination. It returns that row as a StatusRow tied to this handler and statement. readValue
 * then maps a logical column name onto that row's values, computing the _id and ReplicateId keys,
 * and close drops the table through TableSqlHelper.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlCollection;
import cdata.sql.SqlReplicateStatement;
import cdata.sql.SqlTable;

import java.sql.Types;

class ReplicateStatusTable3 extends TableHandler {
	
    /**
     * Indexes into StatusRow.values. Each equals the position of its column in COLUMNS, one less
     * than the first number passed to its ColumnInfo, so COLUMNS and these constants must change
     * together.
     */
    private final static int SOURCE_COLUMN = 0;
    private final static int DESTINATION_COLUMN = 1;
    private final static int QUERY_COLUMN = 2;
    private final static int LAST_MOD_TIME_COLUMN = 3;
    private final static int LAST_RUN_TIME_COLUMN = 4;
    private final static int STATUS_COLUMN = 5;
    private final static int INFO_COLUMN = 6;
    private final static int AFFECTED_ROWS_COLUMN = 7;
    private final static int OTHER_COLUMN = 8;

    /**
     * This order fixes both the SELECT list built by joinColumnNames and the index constants
     * above; matchesColumns compares a table's columns against it.
     */
    private static ColumnInfo[] COLUMNS = new ColumnInfo[] {
        new ColumnInfo(1, "", "", "", "", "Source", null, 12, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        new ColumnInfo(2, "", "", "", "", "Destination", null, 12, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        new ColumnInfo(3, "", "", "", "", "Query", null, 12, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        new ColumnInfo(4, "", "", "", "", "LastModTime", null, 93, 20, -1, -1, false, false, false, true, true, false, false, null, null, null), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        new ColumnInfo(5, "", "", "", "", "LastRunTime", null, 93, 20, -1, -1, false, false, false, true, true, false, false, null, null, null), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        new ColumnInfo(6, "", "", "", "", "Status", null, 12, 1, -1, -1, false, false, false, true, true, false, false, null, null, null), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        new ColumnInfo(7, "", "", "", "", "Info", null, 12, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        new ColumnInfo(8, "", "", "", "", "AffectedRows", null, 4, 11, 10, 0, false, false, false, true, true, false, false, null, null, null), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        new ColumnInfo(9, "", "", "", "", "Other", null, 12, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null)}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    /**
     * These four fields are set only by forTable, and queryStatus, readValue and close read them,
     * so those methods need a handler made by forTable.
     */
    private SqlTable table;
    private ConnectionContext settings;
    private IDataAccess dataAccess;
    private ReplicateContext context;

    @Override
    public boolean isReady() {
        // True only when the latest handler known to SyncStatusManager is of this class.
        return (SyncStatusManager.latestHandler() instanceof ReplicateStatusTable3);
    }

    @Override
    public boolean matchesColumns(ColumnInfo[] columns) {
        return sameColumns(COLUMNS, columns);
    }

    @Override
    public TableHandler forTable(ConnectionContext settings, IDataAccess dataAccess, SqlTable table, ReplicateContext context) {
        // Returns a new handler rather than configuring this one, so the instance that receives
        // the call stays unchanged.
        ReplicateStatusTable3 handler = new ReplicateStatusTable3();
        handler.settings = settings;
        handler.dataAccess = dataAccess;
        handler.table = table;
        handler.context = context;
        return handler;
    }

    @Override
    public void close() throws Exception {
        TableSqlHelper.dropTableOptionally(dataAccess, table, false); 
    }

    @Override
    public StatusRow queryStatus(SqlReplicateStatement replicate, String source, String destination) throws Exception {
        // Selects all nine columns by name; the WHERE clause below is appended to this text.
        String query = StringUtils3.format("SELECT {0} FROM {1}", //$NON-NLS-1$
                                          new String[] {joinColumnNames(COLUMNS),   
                                          table.getFullName()});
        QueryParameterCollection params = new QueryParameterCollection();

        // Rows are keyed by the hashed statement text, not by the raw SQL.
        String hash = getQueryText(replicate);

        // Example: source s with destination d matches rows where Source = s and Destination is d
        // or NULL. With only a source, Destination must be NULL. With no source, both must be
        // NULL, and a destination passed without a source is ignored.
        if (source != null && destination != null) {
            query += " WHERE Query = @p1 AND Source = @p2 " + //$NON-NLS-1$
                "AND (Destination = @p3 OR Destination IS NULL)"; //$NON-NLS-1$
            params.add(new QueryParameter("p1", Types.VARCHAR, hash)); //$NON-NLS-1$
            params.add(new QueryParameter("p2", Types.VARCHAR, source)); //$NON-NLS-1$
            params.add(new QueryParameter("p3", Types.VARCHAR, destination)); //$NON-NLS-1$
        } else if (source != null) {
            query += " WHERE Query = @p1 AND Source = @p2 AND Destination IS NULL"; //$NON-NLS-1$
            params.add(new QueryParameter("p1", Types.VARCHAR, hash)); //$NON-NLS-1$
            params.add(new QueryParameter("p2", Types.VARCHAR, source)); //$NON-NLS-1$
        } else {
            query += " WHERE Query = @p1 AND Source IS NULL AND Destination IS NULL"; //$NON-NLS-1$
            params.add(new QueryParameter("p1", Types.VARCHAR, hash)); //$NON-NLS-1$
        }

        // Null when no row matches; otherwise the row is tied to this handler and statement so
        // that readValue can derive its keys.
        Object[] row = queryOne(dataAccess, query, params);
        if (row != null) {
            StatusRow statusRow = new StatusRow(COLUMNS, row);
            statusRow.setHandler(this);
            statusRow.setStatement(replicate);
            return statusRow;
        } else {
            return null;
        }
    }

    @Override
    public Object readValue(String columnName, StatusRow row) throws Exception {
        // Names are matched case-sensitively. _id hashes the replicate id together with
        // SyncStatusStore.derbyUrl and the source hash of the settings.
        if (columnName.equals("_id")) { //$NON-NLS-1$
            // create ID
            String driverName = SyncStatusStore.derbyUrl(settings);
            String dsn = SyncStatusStore.computeSourceHash(settings);
            return SyncStatusStore.hashKey(SyncStatusStore.computeReplicateId(row.getStatement()), driverName, dsn);
        } else if (columnName.equals("ReplicateId")) { //$NON-NLS-1$
            return SyncStatusStore.computeReplicateId(row.getStatement());
        } else if (columnName.equals("Source")) { //$NON-NLS-1$
            return row.values[SOURCE_COLUMN];
        } else if (columnName.equals("Destination")) { //$NON-NLS-1$
            // A NULL Destination reads as the source hash of the current settings.
            if (row.values[DESTINATION_COLUMN] == null) {
                return SyncStatusStore.computeSourceHash(settings);
            } else {
                return row.values[DESTINATION_COLUMN];
            }
        } else if (columnName.equals("Query")) { //$NON-NLS-1$
            return row.values[QUERY_COLUMN];
        } else if (columnName.equals("LastModTime")) { //$NON-NLS-1$
            return row.values[LAST_MOD_TIME_COLUMN];
        } else if (columnName.equals("LastRunTime")) { //$NON-NLS-1$
            return row.values[LAST_RUN_TIME_COLUMN];
        } else if (columnName.equals("Status")) { //$NON-NLS-1$
            return row.values[STATUS_COLUMN];
        } else if (columnName.equals("Info")) { //$NON-NLS-1$
            return row.values[INFO_COLUMN];
        } else if (columnName.equals("AffectedRows")) { //$NON-NLS-1$
            return row.values[AFFECTED_ROWS_COLUMN];
        } else if (columnName.equals("Other")) { //$NON-NLS-1$
            return row.values[OTHER_COLUMN];
        } else {
            // Any other name, including one in a different letter case, fails.
            throw new Exception("Unknown status table field."); //$NON-NLS-1$
        }
    }

    private static String getQueryText(SqlReplicateStatement replicate) throws Exception {
        // Options are cleared on a clone so they do not change the key and the caller's statement
        // keeps them. The text is built by buildSqliteQuery and passed through hashIfLong.
        SqlReplicateStatement clone = (SqlReplicateStatement)replicate.clone();
        clone.setOptions(new SqlCollection<>());
        return SyncStatusStore.hashIfLong(SyncStatusStore.buildSqliteQuery(clone));
    }
}
