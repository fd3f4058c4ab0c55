/*
 * Maps a SQL column to column metadata by its position in the SQL column list, ignoring the table;
 * both collections must line up by index, and an absent column yields null.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlTable;

class ColumnInfoResolver extends ColumnInfoProvider {

	private ColumnInfo[] columns;
	private SqlCollection<SqlColumn> sqlColumns;

	public ColumnInfoResolver(SqlCollection<SqlColumn> sqlColumns, ColumnInfo[] columns) {
		this.sqlColumns = sqlColumns;
		this.columns = columns;
	}

	@Override
	public ColumnInfo getColumnInfo(SqlTable table, SqlColumn column) throws Exception {
		int index = sqlColumns.indexOf(column);
		if (index > -1) {
			return this.columns[index];
		}

		return null;
	}

}
