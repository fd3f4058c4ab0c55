/*
 * Collects each column info passed to handleColumn into the columns list, in call order;
 * handleMissingColumn does nothing, so missing columns never appear there.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlColumn;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.List;

class ColumnCollector implements ColumnHandler {
	List<ColumnInfo> columns = new ArrayList();

	@Override
	public void handleColumn(ColumnMetaInfoReader metaNew, SqlTable table,
			SqlColumn column, ColumnInfo colInfo) {
		this.columns.add(colInfo);
	}

	@Override
	public void handleMissingColumn(ColumnMetaInfoReader metaNew, SqlTable table,
			SqlColumn column, ConnectorException exception,
			boolean[] columnsToSkip) {
	}
}
