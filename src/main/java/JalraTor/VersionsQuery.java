/*
 * Reads an Oracle table's row versions between two SCNs through a flashback versions query. It
 * then wraps the cached rows in a sync metadata result set that carries the operation and delete
 * flags.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;

/**
 * class that is able to traverse back through the archive table.
 */
class VersionsQuery extends OracleFlashbackHandler {

    private boolean includeOperation;
    private boolean includeDeletes;

    public VersionsQuery(JdbcDataAccess dataAccess, boolean includeOperation, boolean includeDeletes) {
        super(dataAccess);
        this.includeOperation = includeOperation;
        this.includeDeletes = includeDeletes;
    }

    @Override
    public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection params)
        throws Exception {
        // The cast assumes the parent handler always returns a cached result set.
        CachedResultSet results = (CachedResultSet)super.executeQuery(statement, params);
        return new SyncMetadataResultSet(results, this.includeOperation, this.includeDeletes);
    }

    @Override
    protected String buildFlashbackSql(TableArchive table, ColumnInfo[] columns) {
        StringBuilder sqlBuilder = new StringBuilder();
        // The select list order is: start SCN as the check column, each requested column quoted,
        // the active flag, the optional operation, and the start time.
        sqlBuilder.append("SELECT versions_startscn AS \"").append("_cdatasync_checkcolumn").append("\", ");
        for (int i = 0; i < columns.length; i++) {
            sqlBuilder.append("\"").append(columns[i].getColumnName()).append("\"");
            // A comma goes only between columns; the one after the last column is added after the
            // loop.
            if (i < columns.length -1) {
                // not done yet
                sqlBuilder.append(", ");
            }
        }
        sqlBuilder.append(", ");
        // Deleted versions get 0 and every other operation gets 1.
        sqlBuilder.append("CASE versions_operation when 'D' THEN 0 ELSE 1 END AS \"").append("_cdatasync_active").append("\", ");
        // Either flag adds the raw operation code, so callers can tell deletes apart.
        if (includeOperation || includeDeletes) {
            // the operation column values get updated to D for deleted records
            sqlBuilder.append("versions_operation AS \"").append("_cdatasync_operation").append("\", ");
        }
        // The mask cuts the start time to whole seconds before it is marked as GMT.
        sqlBuilder.append("FROM_TZ(TO_TIMESTAMP(TO_CHAR(versions_starttime, 'yyyy-mm-dd\"T\"HH24:MI:SS'), 'yyyy-mm-dd\"T\"HH24:MI:SS'), 'GMT') AS \"").append("_cdatasync_start").append("\"");
        sqlBuilder.append(" FROM ").append(table.tableName).append(" VERSIONS BETWEEN SCN ");
        sqlBuilder.append(table.minVersion).append(" AND ").append(table.maxVersion);
        // Keeps versions that are still current, have a transaction id and are not deletes, plus
        // every delete version.
        sqlBuilder.append(" where  ((versions_endscn IS NULL AND versions_xid IS NOT NULL AND versions_operation != 'D') or ");
        sqlBuilder.append(" (versions_operation = 'D')) ");
        // The strict comparison drops versions starting exactly at the lower SCN: with a range of
        // 100 to 200, a version starting at 100 is left out.
        sqlBuilder.append(" AND versions_startscn > ").append(table.minVersion);

        return sqlBuilder.toString();
    }
}
