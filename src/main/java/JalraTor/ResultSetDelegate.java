/*
 * Adapts a CachedResultSet to the IResultSet interface by forwarding each call to it unchanged.
 * The only added step is in getValue(index), which looks up the column's declared data type in the
 * metadata and passes it to the two-argument read.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;

final class ResultSetDelegate implements IResultSet {
	private CachedResultSet resultSet;

	public ResultSetDelegate(CachedResultSet resultSet) {
		this.resultSet = resultSet;
	}

	public boolean previous() throws Exception {
		return resultSet.previous();
	}

	public boolean next() throws Exception {
		return resultSet.next();
	}

	public boolean absolute(int row) throws Exception {
		return resultSet.absolute(row);
	}

	public void close() throws Exception {
		resultSet.close();
	}

	public ColumnInfo[] getMetadata() throws Exception {
		return resultSet.getMetadata();
	}

	/**
	 * Fetches the metadata on every call and indexes it with the same index used for the value, so
	 * the metadata array and the value read must use the same numbering.
	 */
	public Object getValue(int index) throws Exception {
		return getValue(index, resultSet.getMetadata()[index].getDataType());
	}

	public Object getValue(int index, int dataType) throws Exception {
		return resultSet.getValue(index, dataType);
	}

	public int getColumnCount() {
		return resultSet.getColumnCount();
	}

	public int getRowsAffected() throws Exception {
		return resultSet.getRowsAffected();
	}

	public void addNextPageWatcher(INextPageWatcher watcher) {
		resultSet.addNextPageWatcher(watcher);
	}

}
