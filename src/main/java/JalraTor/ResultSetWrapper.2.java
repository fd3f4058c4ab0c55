package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;

/**
 * Pairs a fixed rows-affected count with an optional result set. A null delegate acts as an empty
 * result: no rows, no columns, and null values.
 */
public class ResultSetWrapper implements IResultSet {
	/**
	 * -1 is the default until the constructor sets the count. The count is returned even when no
	 * delegate is present.
	 */
	private int rowsAffected = -1;
	private IResultSet delegate = null;

	public ResultSetWrapper(int rowsAffected, IResultSet delegate) {
		this.rowsAffected = rowsAffected;
		this.delegate = delegate;
	}

	@Override
	public boolean previous() throws Exception {
		if(null == delegate) {
			return false;
		}

		return delegate.previous();
	}

	@Override
	public boolean next() throws Exception {
		if(null == delegate) {
			return false;
		}

		return delegate.next();
	}

	@Override
	public boolean absolute (int rowNumber) throws Exception {
		if(null == delegate) {
			return false;
		}

		return delegate.absolute(rowNumber);
	}

	@Override
	public void close() throws Exception {
		if(null != delegate) {
			delegate.close();
		}
	}

	@Override
	public ColumnInfo[] getMetadata() throws Exception {
		if(null == delegate) {
			return new ColumnInfo[] {};
		}
		return delegate.getMetadata();
	}

	@Override
	public Object getValue(int columnNumber) throws Exception {
		if(null == delegate) {
			return null;
		}
		return delegate.getValue(columnNumber);
	}

	@Override
	public Object getValue(int rowNumber, int columnNumber) throws Exception {
		if(null == delegate) {
			return null;
		}
		return delegate.getValue(rowNumber, columnNumber);
	}

	@Override
	public int getColumnCount() {
		if(null == delegate) {
			return 0;
		}
		return delegate.getColumnCount();
	}

	@Override
	public int getRowsAffected() throws Exception {
		return rowsAffected;
	}

	@Override
	public void addNextPageWatcher(INextPageWatcher watcher) {
		// Without a delegate, the watcher is dropped and is never notified.
		if(null != delegate) {
			delegate.addNextPageWatcher(watcher);
		}
	}
}
