/*
 * Serves the meta table sys_lastresultinfo from the calling connection: the columns come from its
 * update cache and the rows from its last result, both reached by unwrapping the IDataAccess.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.List;

class LastResultInfoTable extends AbstractMetaTable {
	public LastResultInfoTable() throws Exception {
		super("sys_lastresultinfo");
	}

	@Override
	public void initialize() throws Exception {

	}

	@Override
	public ColumnInfo[] getColumns(IDataAccess dataAccess) {
		// Assumes dataAccess is a ConnectionWrapper around a ConnectionContext; any other type
		// fails the cast.
		ConnectionContext data = (ConnectionContext) ((ConnectionWrapper) dataAccess).getConnection();
		List<ColumnInfo> standardColumns = data.getUpdateCache().getColumns();
		return standardColumns.toArray(new ColumnInfo[standardColumns.size()]);
	}

	@Override
	public List<ResultRow> queryRows(IDataAccess dataAccess, SqlQueryStatement sqlSelect, QueryParameterCollection params) throws Exception {
		ConnectionContext data = (ConnectionContext) ((ConnectionWrapper) dataAccess).getConnection();
		List<ResultRow> results = data.getLastResult().getRows();
		// A null row list becomes an empty list so callers can always iterate.
		if (results == null)
			return new ArrayList<ResultRow>();
		return results;
	}
}
