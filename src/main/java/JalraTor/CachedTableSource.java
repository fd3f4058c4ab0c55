package JalraTor;

import cdata.sql.SqlTable;

/**
 * Tables held in memory by a connection, with their rows.
 */
public interface CachedTableSource {
    ResultRow[] getRows(SqlTable table) throws Exception;

    ColumnRegistry getCachedTable(SqlTable table) throws Exception;

    ColumnRegistry findTable(SqlTable table, boolean canCreate) throws Exception;

    boolean removeTable(ColumnRegistry table);
}
