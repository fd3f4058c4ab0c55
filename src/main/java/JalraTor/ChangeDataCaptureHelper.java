package JalraTor;

import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;

import java.util.ArrayList;

/**
 * Replicates a table from its SQL Server change data capture table: each change with its LSN as
 * check column, an active flag that deletes clear, the commit time and, when asked, the operation
 * (I, U or D); SyncColumnResultSet turns these into the sync columns.
 */
class ChangeDataCaptureHelper extends ChangeTrackingHelper {
    private final boolean includeOperation;
    private final boolean includeTombstones;

    public ChangeDataCaptureHelper(JdbcDataAccess connection, boolean includeOperation, boolean includeTombstones) {
        super(connection);
        this.includeOperation = includeOperation;
        this.includeTombstones = includeTombstones;
    }

    @Override
    public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters) throws Exception {
        IResultSet resultSet = super.executeQuery(statement, parameters);
        return resultSet == null ? null : new SyncColumnResultSet(resultSet, includeOperation, includeTombstones);
    }

    @Override
    protected String buildCdcSelect(ConnectionInfo cdcInfo, ArrayList<String> columns, ArrayList<String> primaryKeys) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT [B].[__$start_lsn] AS ").append(CHECK_COLUMN_NAME).append(", ");
        query.append("CAST ((CASE [B].[__$operation] WHEN 1 THEN 0 ELSE 1 END) AS BIT) AS ").append("_cdatasync_active").append(", ");
        if (includeOperation || includeTombstones) {
            query.append("(CASE [B].[__$operation] WHEN 1 THEN 'D' WHEN 2 THEN 'I' ELSE 'U' END) AS ").append("_cdatasync_operation").append(", ");
        }
        query.append("TODATETIMEOFFSET(sys.fn_cdc_map_lsn_to_time([B].[__$start_lsn]), 0) AS ").append("_cdatasync_start");
        appendColumns(query, cdcInfo, columns);
        appendChanges(query, cdcInfo);
        return query.toString();
    }
}
