/*
 * Callbacks for walking table metadata: table info, each table with its column array, and begin
 * and end notices; every callback may throw.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;

public interface TableVisitor {
    void onTableInfo(TableInfo tableInfo) throws Exception;

    void onColumns(SqlTable table, ColumnInfo[] columns) throws Exception;

    void onEnd() throws Exception;

    void onBegin() throws Exception;

    void onTable(SqlTable table) throws Exception;
}
