/*
 * Wraps an IResultSet and hands each row that next() fetches to a row listener. close() calls
 * finish(true) on the close listener before closing the wrapped set, and a failing row listener
 * triggers finish(false) on the fail listener. The public constructor stores the same object as
 * both close and fail listener. Every other call is delegated, except previous() and absolute(),
 * which return false without moving.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;

/**
 * Handles rows as they are processed.
 */
class ProxyResultSet implements IResultSet {
	private IResultSet inner;

	private RowListener rowHandler, closeHandler, failHandler;

	public ProxyResultSet(IResultSet reader, RowListener handler, RowListener closeHandler) throws Exception {
		this.inner = reader;
		this.rowHandler = handler;
		this.closeHandler = closeHandler;
		this.failHandler = closeHandler;
	}
	
	private ProxyResultSet() {
	}
	
	@Override
	public boolean previous() throws Exception {
		
		return false;
	}
	
	@Override
	public boolean next() throws Exception {
		boolean ret = inner.next();

		try {
			// The listener sees the wrapped set positioned on the new row; when next() returns
			// false no listener is called.
			if (ret && rowHandler != null)
				rowHandler.accept(inner);
		} catch (Exception ex) {
			// An exception thrown by finish(false) is swallowed, so the caller gets the listener's
			// original error wrapped in a ConnectorException.
			try {
				if (failHandler != null)
					failHandler.finish(false);
			} catch (Exception failex) {}

			throw new ConnectorException("ProxyResultSet", ErrorMessages.getMessage(ex), ex);
		}

		return ret;
	}

	@Override
	public boolean absolute(int row) throws Exception {
		
		return false;
	}

	@Override
	public void close() throws Exception {
		try {
			if (closeHandler != null)
				closeHandler.finish(true);

			// The wrapped set is closed only if finish(true) returned normally.
			inner.close();
		} catch (Exception ex) {
			throw new ConnectorException("ProxyResultSet", ErrorMessages.getMessage(ex), ex);
		}
	}

	@Override
	public ColumnInfo[] getMetadata() throws Exception {
		
		return inner.getMetadata();
	}

	@Override
	public Object getValue(int index) throws Exception {
		
		return inner.getValue(index);
	}

	@Override
	public Object getValue(int column, int sqlType) throws Exception {
		
		return inner.getValue(column, sqlType);
	}

	@Override
	public int getColumnCount() {
		
		return inner.getColumnCount();
	}

	@Override
	public int getRowsAffected() throws Exception {
		
		return inner.getRowsAffected();
	}

	@Override
	public void addNextPageWatcher(INextPageWatcher watcher) {
		
		inner.addNextPageWatcher(watcher);
	}

}
