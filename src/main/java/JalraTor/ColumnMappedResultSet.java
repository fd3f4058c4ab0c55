/*
 * Wraps a result set through the paging base class and overrides its column list with the supplied
 * definitions.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;

class ColumnMappedResultSet extends PagedResultSetBase {
	public ColumnMappedResultSet(ExtendedDataConnection conn, IResultSet rs,
			ColumnInfo[] colDefs) {
		super(conn, rs);

		this.columns = colDefs;
	}
}
