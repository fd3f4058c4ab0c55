package JalraTor;

import java.util.ArrayList;

/**
 * Reads a table's changes from its SQL Server change data capture table, one row a change between
 * the start and end LSN: the LSN as check column, a deleted flag for deletes, then the columns.
 * The rows that hold the values before an update are left out.
 */
class ChangeTrackingHelper extends SqlServerCdcBase {

    public ChangeTrackingHelper(JdbcDataAccess connection) {
        super(connection);
    }

    @Override
    protected String buildCdcSelect(ConnectionInfo cdcInfo, ArrayList<String> columns, ArrayList<String> primaryKeys) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT [B].[__$start_lsn] AS ").append(CHECK_COLUMN_NAME).append(", ");
        query.append("CAST ((CASE [B].[__$operation] WHEN 1 THEN 1 ELSE 0 END) AS BIT) AS ").append("_cdatasync_deleted");
        appendColumns(query, cdcInfo, columns);
        appendChanges(query, cdcInfo);
        return query.toString();
    }

    /**
     * The selected columns, or every captured column when the statement names none.
     */
    protected void appendColumns(StringBuilder query, ConnectionInfo cdcInfo, ArrayList<String> columns) {
        if (columns != null && columns.size() > 0) {
            for (String column : columns) {
                query.append(", [B].").append(this.connection.quoteName(column));
            }
        } else if (cdcInfo.getAliases() != null) {
            for (String column : cdcInfo.getAliases()) {
                query.append(", [B].").append(column.trim());
            }
        }
    }

    /**
     * FROM the capture instance's change table, the LSN range after the start LSN up to the end
     * LSN, in the order the changes were made.
     */
    protected void appendChanges(StringBuilder query, ConnectionInfo cdcInfo) {
        query.append(" FROM ").append(buildQualifiedName(null, "cdc", cdcInfo.getDatabase() + CT_TABLE_SUFFIX)).append(" AS [B]");
        query.append(" WHERE [B].[__$operation] <> 3");
        if (!StringUtils3.isNullOrEmpty(cdcInfo.getUser())) {
            query.append(" AND [B].[__$start_lsn] > ").append(cdcInfo.getUser());
        }
        if (!StringUtils3.isNullOrEmpty(cdcInfo.getPassword())) {
            query.append(" AND [B].[__$start_lsn] <= ").append(cdcInfo.getPassword());
        }
        query.append(" ORDER BY [B].[__$start_lsn], [B].[__$seqval]");
    }
}
