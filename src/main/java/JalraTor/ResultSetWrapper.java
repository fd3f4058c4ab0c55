package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.ResultSetBase;

/**
 * Wraps a result set to report each fetched row to a telemetry listener, or pairs a fixed
 * rows-affected count with an optional result set. A null wrapped set acts as an empty result: no
 * rows, no columns, and null values.
 */
class ResultSetWrapper extends ResultSetBase implements ColumnAccess {
	protected ExtendedDataConnection settings;

	protected UsageReporter telemetryListener;

	protected boolean telemetryDisabled;

	/**
	 * The count reported in place of the wrapped set's; null reports the wrapped set's own.
	 */
	private Integer rowsAffected;

	public ResultSetWrapper(IResultSet delegate) {
		super(delegate);
	}

	public ResultSetWrapper(int rowsAffected, IResultSet delegate) {
		super(delegate);
		this.rowsAffected = Integer.valueOf(rowsAffected);
	}

	protected ResultSetWrapper(ExtendedDataConnection connectionproperties,
			IResultSet resultSet, UsageReporter resultsetlistener) {
		super(resultSet);
		settings = connectionproperties;
		telemetryListener = resultsetlistener;
		// Read once at construction, so later changes to the property do not affect this wrapper.
		telemetryDisabled = connectionproperties.getBooleanProperty("DisableTelemetry", false);
	}

	@Override
	public boolean previous() throws Exception {
		return a != null && a.previous();
	}

	@Override
	public boolean absolute(int row) throws Exception {
		return a != null && a.absolute(row);
	}

	@Override
	public ColumnInfo[] getMetadata() throws Exception {
		return a == null ? new ColumnInfo[0] : a.getMetadata();
	}

	@Override
	public Object getValue(int column) throws Exception {
		return a == null ? null : a.getValue(column);
	}

	@Override
	public Object getValue(int column, int sqlType) throws Exception {
		return a == null ? null : a.getValue(column, sqlType);
	}

	@Override
	public int getRowsAffected() throws Exception {
		if (rowsAffected != null) {
			return rowsAffected.intValue();
		}
		return a == null ? -1 : a.getRowsAffected();
	}

	/**
	 * Without a wrapped set, the watcher is dropped and is never notified.
	 */
	@Override
	public void addNextPageWatcher(INextPageWatcher watcher) {
		if (a != null) {
			a.addNextPageWatcher(watcher);
		}
	}

	@Override
	public boolean next() throws Exception {
		if (a == null) {
			return false;
		}
		if (super.next()) {
			// Tracks one event per row actually returned; the final false from next() is not
			// counted.
			if (telemetryListener != null && !telemetryDisabled)
				telemetryListener.recordUsage(settings, 3, 1);
			return true;
		}
		return false;
	}

	@Override
	public void close() throws Exception {
		super.close();
		// Dropping these after close makes further next() calls skip telemetry instead of
		// reporting.
		settings = null;
		telemetryListener = null;
	}

	@Override
	public boolean canReadDirect(int i, int type) {
		if (a instanceof ColumnAccess)
			return ((ColumnAccess) a).canReadDirect(i, type);
		return false;
	}

	@Override
	public boolean readDirect(int i, ColumnAccess.Target holder) throws Exception {
		// Unlike canReadDirect, this casts without checking, so it fails when the wrapped set is
		// not a ColumnAccess.
		return ((ColumnAccess) a).readDirect(i, holder);
	}
}
