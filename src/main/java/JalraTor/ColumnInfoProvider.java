/*
 * Abstract hook that supplies column metadata for a given table and column.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlColumn;
import cdata.sql.SqlTable;

public abstract class ColumnInfoProvider
{
  public abstract ColumnInfo getColumnInfo(SqlTable table, SqlColumn column) throws Exception;

}
