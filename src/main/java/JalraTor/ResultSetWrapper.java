package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.ResultSetBase;

/**
 * Wraps a result set to report each fetched row to a telemetry listener.
 */
class ResultSetWrapper extends ResultSetBase implements ColumnValueReader {
	protected ExtendedDataConnection settings;

	protected ResultSetListener telemetryListener;

	protected boolean telemetryDisabled;

	protected ResultSetWrapper(ExtendedDataConnection connectionproperties,
			IResultSet resultSet, ResultSetListener resultsetlistener) {
		super(resultSet);
		settings = connectionproperties;
		telemetryListener = resultsetlistener;
		// Read once at construction, so later changes to the property do not affect this wrapper.
		telemetryDisabled = connectionproperties.getBooleanProperty("DisableTelemetry", false);
	}

	@Override
	public boolean next() throws Exception {
		if (super.next()) {
			// Tracks one event per row actually returned; the final false from next() is not
			// counted.
			if (telemetryListener != null && !telemetryDisabled)
				telemetryListener.track(settings, 3, 1);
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
	public boolean supportsType(int i, int type) {
		if (a instanceof ColumnValueReader)
			return ((ColumnValueReader) a).supportsType(i, type);
		return false;
	}

	@Override
	public boolean readValue(int i, ColumnValueReader.ValueHolder holder) throws Exception {
		// Unlike supportsType, this casts without checking, so it fails when the wrapped set is
		// not a ColumnValueReader.
		return ((ColumnValueReader) a).readValue(i, holder);
	}
}
